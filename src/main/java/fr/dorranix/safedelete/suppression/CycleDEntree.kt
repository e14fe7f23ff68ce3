package fr.dorranix.safedelete.suppression

import fr.dorranix.automate.Arete
import fr.dorranix.automate.Automate

/**
 * Le cycle d'UNE entrée de la [File]. Une entrée naît en attente ; la pompe la
 * prend et elle part en vol. Un VOL a une issue propre : le départ refusé par la
 * voie unitaire remet l'entrée en attente. L'annulation ne touche qu'une attente,
 * jamais un vol.
 *
 * Un SEUL automate pour la file : la classe `Enfile` part toujours « en attente »
 * et n'avance que par ses arêtes.
 */
object CycleDEntree {

    /**
     * Every entry starts here, matching the initial etat that Enfile sets.
     */
    val DEPART = EtatDEntree.EN_ATTENTE

    /**
     * Neither terminal state has an outgoing edge, so any event on them returns null.
     */
    val TERMINAUX: Set<EtatDEntree> = setOf(EtatDEntree.TRAITEE, EtatDEntree.ANNULEE)

    /**
     * ANNULATION leaves only EN_ATTENTE, so an in-flight entry can go back only through
     * DEPART_REFUSE or end through FIN_DE_TRAVAIL; e.g. PRISE, DEPART_REFUSE, ANNULATION gives
     * ANNULEE.
     */
    val AUTOMATE: Automate<EtatDEntree, EvenementDEntree> = Automate(
        etats = EtatDEntree.entries.toSet(),
        depart = DEPART,
        terminaux = TERMINAUX,
        aretes = listOf(
            Arete(EtatDEntree.EN_ATTENTE, EvenementDEntree.PRISE,
                EtatDEntree.EN_VOL, "la pompe la prend : son travail part sur la voie unitaire"),
            Arete(EtatDEntree.EN_VOL, EvenementDEntree.DEPART_REFUSE,
                EtatDEntree.EN_ATTENTE, "la voie a refusé le départ : elle redevient une attente ordinaire"),
            Arete(EtatDEntree.EN_VOL, EvenementDEntree.FIN_DE_TRAVAIL,
                EtatDEntree.TRAITEE, "le travail est allé à son terme, quel que soit le sort du fichier"),
            Arete(EtatDEntree.EN_ATTENTE, EvenementDEntree.ANNULATION,
                EtatDEntree.ANNULEE, "vider la file ou refuser une transition annule une attente — jamais un vol"),
        ),
    )

    /** L'avancement du cycle d'une entrée : `null` hors transition légale. */
    fun avancer(etat: EtatDEntree, evenement: EvenementDEntree): EtatDEntree? =
        AUTOMATE.avancer(etat, evenement)

    /** Les sorties légales d'un état. */
    fun sorties(etat: EtatDEntree): List<Arete<EtatDEntree, EvenementDEntree>> =
        AUTOMATE.sorties(etat)
}
