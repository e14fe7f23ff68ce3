package fr.dorranix.attestation

/**
 * Oracle d'attestation : rapporte un verdict pour chaque cle qu'il a su juger.
 *
 * - une exception levee par [consulter] se lit [ReponseDOracle.MUET] cote [Verification],
 *   c'est a dire INCONNU pour toutes les cles ;
 * - une cle omise dans la reponse n'a pas ete repondue, elle se lit INCONNU.
 *
 * [consulter] peut etre bloquante : a appeler hors du fil d'affichage.
 */
interface Oracle {

    /** Demande a l'oracle un verdict pour ces cles. */
    fun consulter(cles: List<String>): ReponseDOracle
}
