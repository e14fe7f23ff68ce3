package fr.dorranix.safedelete

import android.content.Context
import android.content.IntentSender
import android.provider.MediaStore

/**
 * Le geste de suppression.
 *
 * Deux chemins, tous deux passés par un [OrdreDEffacement] délivré par du code pur,
 * jamais par un choix de l'utilisateur :
 *
 *  - [effacer] : suppression directe via le ContentResolver.
 *  - [demandeAuSysteme] : une confirmation système, pour ce que l'app ne peut pas
 *    supprimer elle-même.
 */
object Effacement {

    /**
     * Statue sur la photo, puis la supprime si un ordre est délivré. Un refus du système
     * donne une [Issue.ConfirmationRequise] portant l'ordre.
     */
    fun effacer(
        contexte: Context,
        photo: Photo,
        bilan: Revalidation,
        politiqueApprouvee: Boolean,
    ): Issue {
        // A Conserver verdict returns here, before any delete call. Only an order issued by
        // statuer reaches the ContentResolver.
        val ordre = when (val sort = OrdreDEffacement.statuer(photo, bilan, politiqueApprouvee)) {
            is Sort.Conserver -> return Issue.Conservee(photo, sort.motif)
            is Sort.Effacer -> sort.ordre
        }
        // Only SecurityException becomes ConfirmationRequise, carrying the order for
        // demandeAuSysteme. Other exceptions propagate.
        return try {
            // The URI comes from the order's photo, which is the revalidation's kept entry with
            // the same id, not the caller's argument.
            contexte.contentResolver.delete(Photos.uri(ordre.photo), null, null)
            Issue.Effacee(photo)
        } catch (e: SecurityException) {
            // Photo d'un autre acteur : l'appel refuse.
            Issue.ConfirmationRequise(photo, ordre)
        }
    }

    /** La boîte de dialogue système de suppression pour les photos des ordres. */
    fun demandeAuSysteme(contexte: Context, ordres: List<OrdreDEffacement>): IntentSender =
        MediaStore.createDeleteRequest(
            contexte.contentResolver,
            ordres.map { Photos.uri(it.photo) },
        ).intentSender
}
