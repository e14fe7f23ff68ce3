package fr.dorranix.quorum

/**
 * Le résultat du décompte des voix d'un [Quorum].
 *
 * Les trois sortes de voix sont comptées séparément. Si plus de voix sont
 * exprimées qu'il n'y a de membres, le décompte est incohérent ([excedent] > 0)
 * et le seuil n'est jamais déclaré atteint.
 *
 * @property membres le nombre de votants convoqués.
 * @property requis le nombre de voix « pour » nécessaires.
 * @property pour les voix d'acceptation.
 * @property contre les voix de rejet.
 * @property incertaines les voix déclarées incertaines : comptées, jamais
 *   assimilées à un « non ».
 */
public data class Depouillement(
    public val membres: Int,
    public val requis: Int,
    public val pour: Long,
    public val contre: Long,
    public val incertaines: Long,
) {
    /**
     * With 5 members, 3 required, and 3 for, 2 against, 1 uncertain, there are 6 votes cast and an
     * excedent of 1, so atteint is false even though pour reaches requis.
     */
    init {
        require(membres >= 1) // un quorum compte au moins un membre
        require(requis in 1..membres) // le seuil est compris entre 1 et le nombre de membres
        require(pour >= 0 && contre >= 0 && incertaines >= 0) // un nombre de voix ne peut pas être négatif
        // The bounds are written as subtractions so the check itself cannot overflow. Once they
        // hold, exprimees and pour + incertaines never overflow.
        require(pour <= Long.MAX_VALUE - contre && pour + contre <= Long.MAX_VALUE - incertaines) {
            "le total des voix dépasse la capacité d'un Long"
        }
    }

    /** Le total des voix exprimées. */
    public val exprimees: Long
        get() = pour + contre + incertaines

    /** Les membres qui n'ont pas exprimé de voix. */
    public val sansVoix: Long
        get() = (membres - exprimees).coerceAtLeast(0L)

    /** Nombre de voix exprimées au-delà du nombre de membres. */
    public val excedent: Long
        get() = (exprimees - membres).coerceAtLeast(0L)

    /** `true` si le décompte n'a pas d'[excedent]. */
    public val coherent: Boolean
        get() = excedent == 0L

    /** Nombre de voix « pour » qu'il manque encore pour atteindre le seuil. */
    public val manquantes: Long
        get() = (requis - pour).coerceAtLeast(0L)

    /**
     * Le seuil est-il atteint par les seules voix « pour » ? `false` dès que le
     * décompte est incohérent.
     */
    public val atteint: Boolean
        get() = coherent && pour >= requis

    /**
     * Les voix « pour » et les incertaines ensemble suffiraient-elles à atteindre
     * le seuil ? `false` si le décompte est incohérent.
     */
    public val atteignableEnLevantLesIncertitudes: Boolean
        get() = coherent && pour + incertaines >= requis
}
