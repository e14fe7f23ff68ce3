package fr.dorranix.attestation

/**
 * Reponse de l'oracle a propos d'une cle.
 *
 * - [ATTESTE] : l'oracle atteste la cle.
 * - [ABSENT] : l'oracle connait la cle mais ne l'atteste pas.
 * - [INCONNU] : l'oracle n'a rendu aucun jugement sur cette cle. Ce n'est pas un rejet, c'est une
 *   absence de jugement.
 */
enum class Attestation { ATTESTE, ABSENT, INCONNU }
