package fr.dorranix.safedelete.travaux

/**
 * La voix qu'un travail porte jusqu'à l'utilisateur.
 */
interface Rapporteur {
    /**
     * Each call carries one message for the user and returns nothing.
     */
    fun dire(quoi: String)

    /** Vrai quand l'utilisateur a demandé l'arrêt ; le travail doit finir. */
    val interrompu: Boolean
}
