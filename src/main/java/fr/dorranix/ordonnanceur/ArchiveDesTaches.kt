package fr.dorranix.ordonnanceur

/**
 * Mémoire durable des tâches.
 *
 * La FileDeTaches reste propriétaire de l'ordre et des états ; l'archive n'en est qu'un miroir.
 * Après un rangement, relire() doit rendre exactement la liste rangée.
 */

interface ArchiveDesTaches {

    /**
     * Charge la dernière liste rangée.
     *
     * Toute corruption doit échouer en bloc, et jamais devenir une file partielle.
     */
    fun relire(): List<Tache>

    /**
     * Remplace le miroir par un snapshot complet, dans l'ordre donné.
     */
    fun ranger(taches: List<Tache>)

    companion object {
        /** Archive vide et inerte : la file ne survit pas à son processus. */
        val AUCUNE: ArchiveDesTaches = object : ArchiveDesTaches {
            // A file built on this archive always starts empty.
            override fun relire(): List<Tache> = emptyList()
            // The snapshot is discarded, so saving never fails and memory holds the only copy.
            override fun ranger(taches: List<Tache>) = Unit
        }
    }
}
