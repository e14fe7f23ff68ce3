package fr.dorranix.ordonnanceur

/**
 * Le cycle de vie d'une tâche : la table des transitions légales, et rien d'autre.
 *
 * Pures fonctions, aucune dépendance, aucun état : c'est ainsi que la machine à états reste lisible et
 * testable sans infrastructure.
 *
 *   EN_ATTENTE -> EN_COURS -> ABOUTIE
 *                          -> EN_RECUL -> EN_ATTENTE
 *   (les fins ABOUTIE et ABANDONNEE sont définitives)
 */
object CycleDeTache {

    /** L'état dans lequel la tâche arrive après [par] depuis [depuis], ou `null` si c'est illégal. */
    fun avancer(depuis: EtatDeTache, par: EvenementDeTache): EtatDeTache? = when (depuis) {

        EtatDeTache.EN_ATTENTE -> when (par) {
            // ATTRIBUTION is legal only from EN_ATTENTE; attribuer depends on this to refuse a
            // task already running or backing off.
            EvenementDeTache.ATTRIBUTION -> EtatDeTache.EN_COURS
            EvenementDeTache.ABANDON -> EtatDeTache.ABANDONNEE
            else -> null
        }

        EtatDeTache.EN_COURS -> when (par) {
            EvenementDeTache.SUCCES -> EtatDeTache.ABOUTIE
            // A failure never ends the task; only SUCCES and ABANDON are final.
            EvenementDeTache.ECHEC -> EtatDeTache.EN_RECUL
            EvenementDeTache.ABANDON -> EtatDeTache.ABANDONNEE
            // A dead processor's task returns straight to waiting, without going through EN_RECUL
            // and its delay.
            EvenementDeTache.REPRISE_APRES_MORT -> EtatDeTache.EN_ATTENTE
            else -> null
        }

        EtatDeTache.EN_RECUL -> when (par) {
            // Only the elapsed delay, an abandon or a dead processor lets a task leave EN_RECUL.
            EvenementDeTache.RECUL_ECOULE -> EtatDeTache.EN_ATTENTE
            EvenementDeTache.ABANDON -> EtatDeTache.ABANDONNEE
            EvenementDeTache.REPRISE_APRES_MORT -> EtatDeTache.EN_ATTENTE
            else -> null
        }

        // Fins définitives : plus aucun événement ne les quitte.
        EtatDeTache.ABOUTIE, EtatDeTache.ABANDONNEE -> null
    }

    /** Dit si cet état est une fin définitive. */
    fun estUneFin(etat: EtatDeTache): Boolean = etat == EtatDeTache.ABOUTIE || etat == EtatDeTache.ABANDONNEE
}
