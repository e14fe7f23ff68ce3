package fr.dorranix.safedelete.travaux

/**
 * Le BESOIN d'un travail : sur quoi il se prononce — et sur quoi il ne se prononce PAS.
 *
 * Chaque [Ressource] doit recevoir une et une seule [Position]. Seules les [Position.Reserve] sont
 * des verrous : ce sont elles qui décident de [entreEnConflitAvec].
 */
class Besoin(vararg declarations: Pair<Ressource, Position>) {

    /**
     * toMap keeps the last value for a repeated key, so a duplicate shrinks positions below
     * declarations; the size check below depends on that.
     */
    val positions: Map<Ressource, Position> = declarations.toMap()

    /**
     * Ce qui se RÉSERVE vraiment : les ressources en [Position.Reserve], et elles seules.
     */
    val ressources: Set<Ressource> =
        positions.filterValues { it is Position.Reserve }.keys

    init {
        require(positions.size == declarations.size) {
            // Chaque occurrence au-delà de la première, dans l'ordre des déclarations.
            val vues = HashSet<Ressource>()
            // add returns false for an already-seen resource, so each repeat after the first is
            // listed: A, B, A, A gives A, A.
            val doublons = declarations.map { it.first }.filter { !vues.add(it) }
            "deux positions pour ${doublons.joinToString { it.libelle }} : la seconde écraserait la " +
                "première en silence."
        }
        // Every Ressource entry must be stated, so a new entry makes each existing Besoin fail at
        // construction until it gives a position.
        val tues = Ressource.entries - positions.keys
        require(tues.isEmpty()) {
            "ce besoin ne se prononce pas sur ${tues.joinToString { it.libelle }}. Une ressource " +
                "absente est indistinguable d'une ressource oubliée : dire `reserve`, `tenuAilleurs` " +
                "ou `horsDePortee`, mais dire quelque chose."
        }
    }

    /**
     * Deux besoins entrent-ils en collision ? Par les VERROUS seulement : des positions qui se lisent
     * ne bloquent personne.
     */
    infix fun entreEnConflitAvec(autre: Besoin): Boolean =
        ressources.any { it in autre.ressources }

    /** Les axes de ce que ce besoin RÉSERVE. */
    fun axes(): Set<Axe> =
        positions.values.filterIsInstance<Position.Reserve>().map { it.axe }.toSet()

    override fun toString(): String =
        if (ressources.isEmpty()) "rien" else ressources.joinToString { it.libelle }
}
