package fr.dorranix.safedelete.ordonnancement

import fr.dorranix.ordonnanceur.Affinite
import fr.dorranix.ordonnanceur.Processeur
import fr.dorranix.ordonnanceur.Sort
import fr.dorranix.ordonnanceur.Tache
import fr.dorranix.safedelete.travaux.Besoin
import fr.dorranix.safedelete.travaux.Chantier
import fr.dorranix.safedelete.travaux.FinDuCorps
import fr.dorranix.safedelete.travaux.Rapporteur
import fr.dorranix.safedelete.travaux.Travail
import fr.dorranix.sommes.SommeMalFormee
import org.json.JSONException

/**
 * Un processeur nommé d'une affinité, qui remet la tâche confiée entre les mains de la file du
 * chantier compétent.
 */
internal class ProcesseurDeVoie(
    override val nom: String,
    override val affinite: Affinite,
    private val voie: Chantier<*>,
    private val lancer: (Travail) -> Boolean,
    private val fabriquer: (Tache) -> Travail?
) : Processeur {

    /**
     * Free only while this chantier has nothing waiting or running.
     */
    override fun estLibre(): Boolean = !voie.enAttenteOuEnCours

    override fun prendre(tache: Tache, quandCaFinit: (Sort) -> Unit): Boolean {
        // Sans travail à fabriquer, la tâche est abandonnée, jamais mise en échec.
        val travail = fabriquer(tache) ?: run {
            quandCaFinit(Sort.Abandonnee("cette tâche n'a plus de moyens"))
            // Returns true: the task counts as taken even though its fate is already settled.
            return true
        }
        return lancer(Rapporte(travail, quandCaFinit))
    }

    /**
     * Prévient l'ordonnanceur du sort du travail : aboutie s'il aboutit, abandonnée s'il est
     * écourté, rompue s'il lève une erreur.
     */
    private class Rapporte(
        private val vrai: Travail,
        private val quandCaFinit: (Sort) -> Unit
    ) : Travail {
        override val nom: String = vrai.nom
        override val besoin: Besoin = vrai.besoin

        @Throws(SommeMalFormee::class, JSONException::class)
        override fun executer(rapporteur: Rapporteur): FinDuCorps {
            // The failure is reported before being rethrown, so quandCaFinit is called once on
            // every path and the caller still sees the exception.
            val fin = try {
                vrai.executer(rapporteur)
            } catch (panne: Throwable) {
                quandCaFinit(Sort.Rompue(panne.message ?: panne.javaClass.simpleName))
                throw panne
            }
            // The when is exhaustive over FinDuCorps: a new value must be given a Sort here.
            quandCaFinit(
                when (fin) {
                    FinDuCorps.ABOUTI -> Sort.Aboutie
                    FinDuCorps.ECOURTE -> Sort.Abandonnee("arrêté avant d'aboutir")
                }
            )
            return fin
        }
    }
}
