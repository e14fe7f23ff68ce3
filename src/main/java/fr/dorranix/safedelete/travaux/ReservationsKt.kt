@file:JvmName("ReservationsKt")

package fr.dorranix.safedelete.travaux

/** La ressource réservée sur [axe], pour la raison donnée. */
fun Ressource.reserve(
    axe: Axe,
    pourquoi: String,
): Pair<Ressource, Position> = this to Position.Reserve(axe, pourquoi)

/** La ressource tenue ailleurs, par [par]. */
fun Ressource.tenuAilleurs(
    axe: Axe,
    par: String,
    eprouvePar: String,
): Pair<Ressource, Position> = this to Position.TenuAilleurs(axe, par, eprouvePar)

/** La ressource hors de portée, pour la raison donnée. */
fun Ressource.horsDePortee(pourquoi: String): Pair<Ressource, Position> = this to Position.HorsDePortee(pourquoi)
