/*
 * Enumerates nine possible actions as plain constants carrying no data or behaviour.
 */
package fr.dorranix.safedelete.etat

/**
 * Les gestes possibles.
 */
enum class Geste {
    NAVIGUER,
    ENREGISTRER_REGLAGES,
    SCANNER,
    REINTERROGER,
    RELIRE_LA_POLITIQUE,
    ARRETER,
    SUPPRIMER_UNE,
    TOUT_SUPPRIMER,
    APPROUVER,
}
