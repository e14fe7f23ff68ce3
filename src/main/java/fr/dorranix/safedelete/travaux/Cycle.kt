/*
 * Describes a work item's life cycle as a declared graph: each Arete lists a source state, an
 * event, a target state and a reason. The graph goes to Automate with all EtatDeTravail values,
 * start DEPOSE and four terminal states; `avancer` and `sorties` only delegate to it. A stop
 * request is a self-loop in DEPOSE and EN_COURS, so the state changes only when ARRET_HONORE
 * arrives.
 */
package fr.dorranix.safedelete.travaux

import fr.dorranix.automate.Arete
import fr.dorranix.automate.Automate

/**
 * La carte du cycle de vie d'un travail — DÉCLARÉE, parcourue par [Automate.avancer].
 */
object Cycle {

    /**
     * Start state given to Automate; DEPART_REFUSE is declared only from here.
     */
    val DEPART: EtatDeTravail = EtatDeTravail.DEPOSE
    /**
     * ATTEND_VERROU is left out on purpose: it can still go back to EN_COURS or end in ARRETE.
     * None of these four states has an outgoing edge in the list below.
     */
    val TERMINAUX: Set<EtatDeTravail> =
        setOf(EtatDeTravail.ACHEVE, EtatDeTravail.ARRETE, EtatDeTravail.ECOURTE, EtatDeTravail.ECHOUE)

    /**
     * Sample path: DEPOSE -PRIS→ EN_COURS -VERROUS_REFUSES→ ATTEND_VERROU -ANNONCE_DE_VERROU→
     * EN_COURS -FINI→ ACHEVE.
     */
    val AUTOMATE: Automate<EtatDeTravail, Evenement> = Automate(
        EtatDeTravail.entries.toSet(),
        DEPART,
        TERMINAUX,
        listOf(
            Arete(
                EtatDeTravail.DEPOSE, Evenement.PRIS, EtatDeTravail.EN_COURS,
                "le porteur l'a pris, le corps démarre",
            ),
            Arete(
                EtatDeTravail.DEPOSE, Evenement.DEPART_REFUSE, EtatDeTravail.ECHOUE,
                "le service est introuvable ou Android refuse : rien n'a tourné",
            ),
            Arete(
                EtatDeTravail.DEPOSE, Evenement.ARRET_DEMANDE, EtatDeTravail.DEPOSE,
                "le drapeau est levé ; le travail partira et s'arrêtera à sa frontière",
            ),
            Arete(
                EtatDeTravail.EN_COURS, Evenement.FINI, EtatDeTravail.ACHEVE,
                "le corps est allé au bout",
            ),
            Arete(
                EtatDeTravail.EN_COURS, Evenement.CORPS_ECOURTE, EtatDeTravail.ECOURTE,
                "le corps a renoncé avant d'aboutir : rien n'est faussé, rien n'est complet",
            ),
            Arete(
                EtatDeTravail.EN_COURS, Evenement.LEVEE, EtatDeTravail.ECHOUE,
                "le corps a levé ; `Chantier` porte le filet",
            ),
            Arete(
                EtatDeTravail.EN_COURS, Evenement.ARRET_DEMANDE, EtatDeTravail.EN_COURS,
                "le drapeau est levé ; le travail décide où s'arrêter proprement",
            ),
            Arete(
                EtatDeTravail.EN_COURS, Evenement.ARRET_HONORE, EtatDeTravail.ARRETE,
                "le travail a atteint une frontière : ce qui est fait est fait",
            ),
            Arete(
                EtatDeTravail.EN_COURS, Evenement.VERROUS_REFUSES, EtatDeTravail.ATTEND_VERROU,
                "une ressource est tenue ailleurs ; on s'arrête cohérent et on s'abonne",
            ),
            Arete(
                EtatDeTravail.ATTEND_VERROU, Evenement.ANNONCE_DE_VERROU, EtatDeTravail.EN_COURS,
                "une ressource s'est libérée : on rentre dans la course",
            ),
            Arete(
                EtatDeTravail.ATTEND_VERROU, Evenement.ABANDON, EtatDeTravail.ARRETE,
                "l'utilisateur renonce plutôt que d'attendre",
            ),
        ),
    )

    /**
     * (DEPOSE, PRIS) gives EN_COURS. For a pair with no declared edge, such as (ACHEVE, FINI), the
     * result is whatever Automate returns, which the nullable type allows to be null.
     */
    fun avancer(etat: EtatDeTravail, evenement: Evenement): EtatDeTravail? =
        AUTOMATE.avancer(etat, evenement)

    /**
     * By the list above, six edges leave EN_COURS, three leave DEPOSE and two leave ATTEND_VERROU.
     */
    fun sorties(etat: EtatDeTravail): List<Arete<EtatDeTravail, Evenement>> =
        AUTOMATE.sorties(etat)
}
