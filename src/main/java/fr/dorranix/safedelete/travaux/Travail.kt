package fr.dorranix.safedelete.travaux

import fr.dorranix.sommes.SommeMalFormee

import org.json.JSONException

/**
 * Un travail de fond : son corps, et ce qu'il lui faut tenir pour s'exécuter.
 */
interface Travail {
    val nom: String
    val besoin: Besoin

    /**
     * These two escape as exceptions; every other ending returns a FinDuCorps.
     */
    @Throws(SommeMalFormee::class, JSONException::class)
    fun executer(rapporteur: Rapporteur): FinDuCorps
}
