package fr.dorranix.safedelete.suppression

/**
 * Les FAITS qui font avancer le cycle d'une fenêtre ([CycleDeFenetre]).
 */
enum class EvenementDeFenetre {
    /** Les ordres passent chez le système : le système a la main. */
    SOUMISSION,
    /** La réponse est arrivée, ou est tenue pour un refus : les ordres reviennent en main. */
    REPRISE,
    /** Le geste présenté est terminé, annulé, ou remplacé par une nouvelle prise. */
    FERMETURE,
}
