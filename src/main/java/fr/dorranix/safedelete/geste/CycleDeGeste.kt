package fr.dorranix.safedelete.geste

/** Choisit l'état du geste; le premier cas qui s'applique l'emporte. */
fun etatDeGeste(
    presente: Boolean,
    designe: Boolean,
    suspendu: Boolean,
    campagneEnCours: Boolean,
    ordres: Int,
    parDemande: Int,
): EtatDeGeste = when {
    // Order matters: presente outranks everything else, and grouping applies only when none of the
    // first three hold.
    presente -> EtatDeGeste.PRESENTE
    designe -> EtatDeGeste.ATTEND_LE_SYSTEME
    suspendu -> EtatDeGeste.SUSPENDU
    // Once ordres reaches parDemande, the state falls back to ATTEND_LE_SYSTEME.
    campagneEnCours && ordres < parDemande -> EtatDeGeste.GROUPE
    else -> EtatDeGeste.ATTEND_LE_SYSTEME
}
