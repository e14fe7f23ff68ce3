package fr.dorranix.safedelete.constantes

/**
 * L'algorithme de condensat utilisé et la sérialisation des condensats,
 * sous la forme :
 *
 * ```
 * nom:valeur,nom:valeur,...
 * ```
 */
object Condensats {
    /** Nom canonique de l'algorithme aujourd'hui utilisé, et clé d'un condensat. */
    const val NOM = "sha256"

    /** Nom JCA de l'algorithme correspondant (cf. [NOM]). */
    const val ALGORITHME = "SHA-256"

    /** Sépare le nom d'un algorithme de la valeur de son condensat dans la sérialisation. */
    const val SEPARATEUR_NOM_VALEUR = ":"

    /** Sépare deux condensats successifs dans la sérialisation. */
    const val SEPARATEUR_ENTRE_CONDENSATS = ","
}
