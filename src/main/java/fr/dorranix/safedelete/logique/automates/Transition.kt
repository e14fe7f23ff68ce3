/*
 * One row of the cycle table: source state, event, target state, reason.
 */
package fr.dorranix.safedelete.logique.automates

data class Transition(
    val depuis: MediaState,
    val par: Evenement,
    val vers: MediaState,
    val pourquoi: String,
)
