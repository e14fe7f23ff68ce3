package fr.dorranix.safedelete.suppression

/** Les états d'une FENÊTRE de suppression — le CHOIX des ordres, sa SOUMISSION, et le RETRAIT du présenté. */
enum class EtatDeFenetre {
    /** Les ordres sont en main, pas soumis au système. */
    CHOISIE,
    /** Les ordres sont passés chez le SYSTÈME : sa fenêtre s'ouvre sur eux. */
    OUVERTE,
    /** TERMINAL : le geste présenté est terminé, annulé, ou remplacé par une nouvelle prise. */
    REFERMEE,
}
