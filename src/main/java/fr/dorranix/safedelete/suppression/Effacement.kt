package fr.dorranix.safedelete.suppression

import android.content.Context
import android.content.IntentSender
import android.provider.MediaStore
import fr.dorranix.safedelete.magasin.Effacees
import fr.dorranix.safedelete.mediatheque.Mediatheque
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.politique.EmpreinteApprouvee
import fr.dorranix.sommes.SommeMalFormee

/** Le geste d'effacement. */
object Effacement {
    /**
     * Efface le média si [OrdreDEffacement] l'autorise et que sa taille n'a pas
     * changé depuis la vérification ; sinon il est conservé, ou l'effacement
     * demande confirmation. Jamais de faux « supprimé ».
     */
    @Throws(SommeMalFormee::class)
    fun effacer(
        media: Media,
        bilan: Revalidation,
        empreinteApprouvee: EmpreinteApprouvee,
        effaceur: Effaceur,
    ): Issue = when (val sort = OrdreDEffacement.statuer(media, bilan, empreinteApprouvee)) {
        is Sort.Conserver -> Issue.Conservee(media, sort.motif)
        is Sort.Effacer -> try {
            // La taille relue doit être celle qui a été vérifiée : un média modifié
            // depuis, ou introuvable, est conservé.
            val courant = effaceur.tailleCourante(sort.ordre.media)
            // A null size counts as a change, which covers a missing or unreadable media; e.g.
            // 2048 verified against 2050 read keeps the file.
            if (courant == null || courant != sort.ordre.media.taille) {
                Issue.Conservee(
                    media,
                    "${media.nom} a changé depuis sa vérification (${sort.ordre.media.taille} o attendus, ${courant ?: "introuvable"}). " +
                        "RIEN n'a été supprimé.",
                )
            } else {
                // Reached only after the size check; a SecurityException thrown here yields
                // ConfirmationRequise, never Effacee.
                val rendues = effaceur.supprimer(sort.ordre.media)
                // Zero rows deleted is never reported as deleted.
                if (rendues > 0) {
                    // Noté comme effacé avant de rendre l'issue.
                    Effacees.noter(setOf(media.id))
                    Issue.Effacee(media)
                } else {
                    // Rien n'a été supprimé : l'utilisateur doit confirmer.
                    Issue.ConfirmationRequise(media, sort.ordre)
                }
            }
        } catch (e: SecurityException) {
            // Sans droit d'écriture : l'effacement demande confirmation.
            Issue.ConfirmationRequise(media, sort.ordre)
        }
    }

    /**
     * La demande système d'écriture sur ces médias (Android 11+) : l'utilisateur
     * l'accorde ou la refuse.
     */
    fun demandeDEcriture(contexte: Context, medias: List<Media>): IntentSender =
        MediaStore.createWriteRequest(
            contexte.contentResolver,
            medias.map(Mediatheque::uri),
        ).intentSender

    /** Effaceur branché sur MediaStore. */
    class EffaceurMediatheque(private val contexte: Context) : Effaceur {
        /**
         * The row count from ContentResolver.delete, where 0 means nothing was removed.
         */
        override fun supprimer(media: Media): Int =
            contexte.contentResolver.delete(Mediatheque.uri(media), null, null)

        /**
         * runCatching turns any query failure into null, as do a null or empty cursor, so the
         * media is kept.
         */
        override fun tailleCourante(media: Media): Long? = runCatching {
            contexte.contentResolver.query(
                Mediatheque.uri(media), arrayOf(MediaStore.MediaColumns.SIZE), null, null, null,
            )?.use { curseur -> if (curseur.moveToFirst()) curseur.getLong(0) else null }
        }.getOrNull()
    }
}
