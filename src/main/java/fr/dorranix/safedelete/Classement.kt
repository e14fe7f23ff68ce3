package fr.dorranix.safedelete

/**
 * Résultat du classement d'un inventaire appareil contre un examen serveur.
 */
class Classement(
    /** Inventoriées, intactes, saines — et absentes de l'examen. */
    val manquants: List<Pair<Photo, String>>,
    /** Échoué : au moins une empreinte inexploitable, explicite. */
    val indecises: List<Pair<Photo, String>>,
)
