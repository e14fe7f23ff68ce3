package fr.dorranix.neon

/**
 * Les opacités des éléments de la trame du fond, selon qu'on est en nuit ou en jour.
 */
internal object Trame {
    // La lumière du fond, et le contre-halo, qui la reprend la nuit et disparaît le jour.
    fun halo(nuit: Boolean) = if (nuit) 0.07f else 0.05f
    /**
     * At night contreHalo equals halo (0.07). By day it is 0, so it draws nothing.
     */
    fun contreHalo(nuit: Boolean) = if (nuit) halo(nuit) else 0.00f

    // Le dégradé et le trait fin.
    fun maitre(nuit: Boolean) = if (nuit) 0.09f else 0.15f
    fun fin(nuit: Boolean) = if (nuit) 0.05f else 0.09f

    // Les grands aplats.
    fun decor(nuit: Boolean) = if (nuit) 0.25f else 0.45f

    // Les règles.
    fun regle(nuit: Boolean) = if (nuit) 0.10f else 0.30f
}
