package fr.dorranix.safedelete.suppression

import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.politique.EmpreinteApprouvee
import fr.dorranix.sommes.Cle
import fr.dorranix.sommes.SommeMalFormee

/**
 * L'autorisation nominative d'effacer CE média, forgée seulement par
 * [statuer].
 *
 * [prouveA] : l'heure, à l'horloge du téléphone, où l'ordre a été forgé.
 */
class OrdreDEffacement private constructor(
    val media: Media,
    val prouveA: Long = System.currentTimeMillis(),
) {
    /**
     * statuer is the only place that forges an OrdreDEffacement.
     */
    companion object {
        /**
         * Traduit le bilan de revalidation en décision pour [media]. Au moindre
         * doute (panne, politique non approuvée, média introuvable ou modifié,
         * empreinte du serveur absente ou différente de [empreinteApprouvee],
         * refus, absence de verdict ou de condensat), le média est conservé
         * avec un motif. Un [Sort.Effacer] n'est rendu que si le serveur a
         * gardé ce média sous la politique approuvée.
         */
        @Throws(SommeMalFormee::class)
        fun statuer(
            media: Media,
            bilan: Revalidation,
            empreinteApprouvee: EmpreinteApprouvee,
        ): Sort {
            fun garder(motif: String): Sort = Sort.Conserver(media, motif)
            // Checks run in a fixed order, and the first one that fails sets the motive; a failure
            // stops before any list in the bilan is read.
            if (bilan.panne != null) {
                return garder(
                    "RIEN n'a été supprimé : impossible de revalider ${media.nom} " +
                        "auprès du serveur (${bilan.panne}).",
                )
            }
            if (empreinteApprouvee.estVide) {
                return garder(
                    "Refusé : la politique de sécurité n'est pas approuvée. Voir « Politique ».",
                )
            }
            // This is checked before modifiees, so a media in both lists gets the re-read motive.
            if (bilan.introuvables.any { it.id == media.id }) {
                return garder(
                    "${media.nom} n'a pas pu être relu tel qu'annoncé — supprimé du " +
                        "téléphone, ou modifié depuis l'examen. RIEN n'a été effacé. " +
                        "Rafraîchir la liste.",
                )
            }
            if (bilan.modifiees.any { it.id == media.id }) {
                return garder(
                    "${media.nom} a changé depuis l'examen. RIEN n'a été supprimé — relancer un examen.",
                )
            }
            // Le verdict ne vaut que s'il a été rendu sous la politique
            // approuvée : empreinte vide ou différente → rien n'est effacé.
            if (bilan.empreinteServeur.isBlank()) {
                return garder(
                    "RIEN n'a été supprimé : le serveur n'a pas dit sous quelle " +
                        "politique il a rendu ce verdict. Impossible de vérifier qu'il " +
                        "s'agit de celle que vous avez approuvée.",
                )
            }
            // An exact string comparison: any difference at all keeps the media.
            if (bilan.empreinteServeur != empreinteApprouvee.valeur) {
                return garder(
                    "RIEN n'a été supprimé : la politique du serveur a CHANGÉ depuis " +
                        "votre accord. Le verdict a été rendu sous des règles que vous " +
                        "n'avez pas approuvées. Rafraîchir la liste, relire la politique, " +
                        "et approuver de nouveau.",
                )
            }
            // A refusal wins over presence in gardees, so a media listed in both is kept.
            bilan.refusees.firstOrNull { it.first.id == media.id }?.let { (_, motif) ->
                return garder("${media.nom} n'est plus prouvé sauvegardé ($motif). RIEN n'a été supprimé.")
            }
            // The order is built from the media the server listed in gardees, not from the media
            // argument; only the id links them. SommeMalFormee from the check below is not caught
            // here.
            val prouve = bilan.gardees.firstOrNull { it.id == media.id }
                ?: return garder(
                    "${media.nom} n'a reçu aucun verdict de la revérification. RIEN n'a été supprimé.",
                )
            // Sans condensat, rien ne prouve la sauvegarde : le média est conservé.
            if (Cle.composer(prouve.condensats).isBlank()) {
                return garder(
                    "${media.nom} n'a aucun condensat : rien ne peut prouver qu'il est " +
                        "sauvegardé. RIEN n'a été supprimé.",
                )
            }
            // Seul ICI s'écrit `OrdreDEffacement(...)` : le constructeur est privé.
            return Sort.Effacer(OrdreDEffacement(prouve))
        }
    }
}
