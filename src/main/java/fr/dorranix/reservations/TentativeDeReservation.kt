package fr.dorranix.reservations

/**
 * L'issue d'une demande au [RegistreDeReservations] : faite, ou refusée sans attendre.
 */
sealed interface TentativeDeReservation<out R, out V> {
    /** Tout ce qui était demandé a été pris ; [valeur] est ce que la demande rend. */
    data class Faite<V>(val valeur: V) : TentativeDeReservation<Nothing, V>

    /** Rien n'a été pris : [manquants] nomme chaque ressource tenue, avec le libellé de qui la tient. */
    data class Refusee<R>(val manquants: Map<R, String>) : TentativeDeReservation<R, Nothing>
}
