package fr.dorranix.safedelete.suppression

import fr.dorranix.automate.Arete
import fr.dorranix.automate.Automate

/**
 * Le cycle d'une FENÊTRE de suppression. Là où le [CycleDEntree] tient la vie
 * d'UN média, celui-ci tient la vie d'une PROPOSITION : les ordres choisis, leur
 * soumission au système, leur retour en main, puis leur fermeture.
 *
 * [REFERMEE][EtatDeFenetre.REFERMEE] est terminal, et ne s'atteint que depuis
 * [CHOISIE][EtatDeFenetre.CHOISIE] : une fenêtre ouverte chez le système doit
 * d'abord être reprise.
 */
object CycleDeFenetre {

    /**
     * A window starts with its orders in hand, not yet submitted.
     */
    val DEPART = EtatDeFenetre.CHOISIE

    /**
     * REFERMEE has no outgoing edge, so a closed window never reopens.
     */
    val TERMINAUX: Set<EtatDeFenetre> = setOf(EtatDeFenetre.REFERMEE)

    /**
     * There is no edge from OUVERTE to REFERMEE, so an open window must go through REPRISE before
     * FERMETURE, e.g. CHOISIE → OUVERTE → CHOISIE → REFERMEE.
     */
    val AUTOMATE: Automate<EtatDeFenetre, EvenementDeFenetre> = Automate(
        etats = EtatDeFenetre.entries.toSet(),
        depart = DEPART,
        terminaux = TERMINAUX,
        aretes = listOf(
            Arete(EtatDeFenetre.CHOISIE, EvenementDeFenetre.SOUMISSION,
                EtatDeFenetre.OUVERTE, "les ordres passent chez le système : sa fenêtre s'ouvre sur eux"),
            Arete(EtatDeFenetre.OUVERTE, EvenementDeFenetre.REPRISE,
                EtatDeFenetre.CHOISIE, "la réponse est arrivée — ou le rattrapage la tient pour un refus : les ordres reviennent en main"),
            Arete(EtatDeFenetre.CHOISIE, EvenementDeFenetre.FERMETURE,
                EtatDeFenetre.REFERMEE, "le geste présenté est terminé, annulé, ou remplacé par une nouvelle prise"),
        ),
    )

    /** L'avancement d'une fenêtre : `null` si la transition est illégale. */
    fun avancer(etat: EtatDeFenetre, evenement: EvenementDeFenetre): EtatDeFenetre? =
        AUTOMATE.avancer(etat, evenement)

    /** Les sorties légales d'un état. */
    fun sorties(etat: EtatDeFenetre): List<Arete<EtatDeFenetre, EvenementDeFenetre>> =
        AUTOMATE.sorties(etat)
}
