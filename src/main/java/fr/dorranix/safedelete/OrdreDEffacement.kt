/*
 * Decides for one photo between keeping it, with a message for the user, and issuing an erasure
 * order. Checks run in a fixed order: policy approval, server failure, unreadable, modified,
 * refused, and finally presence among the kept photos. The first match wins, so a photo that is
 * both modified and refused gets the "modified" message. Because the constructor is private,
 * statuer is the only place where an order is created.
 */
package fr.dorranix.safedelete

/**
 * L'autorisation d'effacer une photo.
 *
 * Une instance ne s'obtient que par [statuer], qui n'en délivre que pour une photo
 * gardée par la revalidation, politique approuvée, sans panne ni autre verdict contraire.
 */
class OrdreDEffacement private constructor(val photo: Photo) {
    companion object {
        fun statuer(
            photo: Photo,
            bilan: Revalidation,
            politiqueApprouvee: Boolean,
        ): Sort {
            if (!politiqueApprouvee) return Sort.Conserver(
                photo,
                "Refusé : la politique de sécurité n'est pas approuvée. Voir « Politique ».",
            )
            if (bilan.panne != null) return Sort.Conserver(
                photo,
                "RIEN n'a été supprimé : impossible de revalider ${photo.nom} " +
                    "auprès du serveur (${bilan.panne}).",
            )
            // Photos are matched by id alone in each list, not by name or digest.
            if (bilan.introuvables.any { it.id == photo.id }) return Sort.Conserver(
                photo,
                "${photo.nom} n'a pas pu être relue telle qu'annoncée — supprimée du " +
                    "téléphone, ou modifiée depuis l'examen. RIEN n'a été effacé. Rafraîchir la liste.",
            )
            if (bilan.modifiees.any { it.id == photo.id }) return Sort.Conserver(
                photo,
                "${photo.nom} a changé depuis l'examen. RIEN n'a été supprimé — relancer un examen.",
            )
            bilan.refusees.firstOrNull { it.first.id == photo.id }?.let { (_, motif) ->
                return Sort.Conserver(
                    photo,
                    "${photo.nom} n'est plus prouvée sauvegardée ($motif). RIEN n'a été " +
                        "supprimé.",
                )
            }
            // A photo named in no list is kept as well: only an explicit entry in gardees allows
            // erasure.
            val gardee = bilan.gardees.firstOrNull { it.id == photo.id } ?: return Sort.Conserver(
                photo,
                "${photo.nom} n'a reçu aucun verdict de la revérification. RIEN n'a été supprimé.",
            )
            // The order wraps the revalidated record from gardees, not the caller's photo, so
            // Effacement builds its URI from that record.
            return Sort.Effacer(OrdreDEffacement(gardee))
        }
    }
}
