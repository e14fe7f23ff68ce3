package fr.dorranix.safedelete.verdicts

import android.util.Log
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.politique.empreintePolitique
import fr.dorranix.safedelete.travaux.Besoin
import fr.dorranix.safedelete.travaux.Besoins
import fr.dorranix.safedelete.travaux.FinDuCorps
import fr.dorranix.safedelete.travaux.Rapporteur
import fr.dorranix.safedelete.travaux.Travail
import fr.dorranix.sommes.Cle
import java.util.concurrent.CancellationException

/**
 * Relevé des verdicts exécuté comme [Travail] : interroge le serveur lot par lot et remet chaque
 * réponse, avec les médias groupés par [Cle], à [ReceptionDeLot] sur le fil principal. Tous les
 * lots doivent porter la même politique.
 */
class TravailDeReleve(
    private val serveur: () -> ServeurDesVerdicts,
    private val surFilPrincipal: (() -> Unit) -> Unit,
    private val rapport: Releve.Rapport,
    private val reception: ReceptionDeLot,
    private val empreintes: List<Media>,
    private val tailleDeLot: Int,
    private val remplace: Boolean,
) : Travail {

    override val nom: String = NOM
    override val besoin: Besoin = Besoins.RELEVE

    override fun executer(rapporteur: Rapporteur): FinDuCorps {
        var interrompu = false
        val echec = runCatching {
            val verdicts = serveur()
            // Empreinte de la politique à laquelle tous les lots doivent se tenir.
            var ancre: String? = null
            if (empreintes.isEmpty()) {
                // Sans empreintes, seule la politique est relevée ; un échec de lecture la
                // laisse nulle.
                val politiqueSeule = try {
                    verdicts.politique().optJSONObject("politique")
                } catch (interruption: InterruptedException) {
                    Thread.currentThread().interrupt()
                    throw interruption
                } catch (annulation: CancellationException) {
                    throw annulation
                } catch (ignoree: Exception) {
                    null
                }
                surFilPrincipal { rapport.politiqueLue(politiqueSeule) }
                ancre = empreintePolitique(politiqueSeule).takeIf { it.isNotBlank() }
            }
            var demandees = 0
            // chunked throws for a tailleDeLot of zero or less, even with no empreintes, and that
            // ends as a failure. For example, 250 empreintes in lots of 100 give lots of 100, 100
            // and 50.
            for (lot in empreintes.chunked(tailleDeLot)) {
                // This is checked between lots only: a lot already sent is received in full before
                // the job ends as ECOURTE.
                if (rapporteur.interrompu) {
                    interrompu = true
                    break
                }
                val reponse = verdicts.interroger(lot)
                // Chaque lot doit porter une politique lisible, identique à celle du relevé.
                val politique = reponse.optJSONObject("politique")
                val empreinte = empreintePolitique(politique)
                if (empreinte.isBlank()) {
                    throw IllegalStateException("le lot de verdicts ne porte aucune politique lisible")
                }
                // The first lot fixes the anchor and reports its policy. A later mismatch fails
                // the job, while lots already handed to reception stay delivered.
                if (ancre == null) {
                    ancre = empreinte
                    surFilPrincipal { rapport.politiqueLue(politique) }
                } else if (empreinte != ancre) {
                    throw IllegalStateException("la politique a changé pendant le relevé")
                }
                // Keys keep the order of the lot, and media sharing one key end up in the same
                // list.
                val parCle = LinkedHashMap<String, MutableList<Media>>()
                for (media in lot) {
                    parCle.getOrPut(Cle.composer(media.condensats)) { mutableListOf() }.add(media)
                }
                demandees += lot.size
                surFilPrincipal { reception.recevoir(reponse, parCle) }
                rapporteur.dire("réinterrogation $demandees/${empreintes.size}…")
            }
        }.fold(onSuccess = { null }, onFailure = { erreur ->
            if (erreur is InterruptedException) Thread.currentThread().interrupt()
            erreur
        })
        if (echec != null) {
            Log.e("safedelete", "relevé en échec", echec)
        }
        // Le compte rendu revient toujours, succès ou échec.
        surFilPrincipal { rapport.fin(echec, remplace, empreintes) }
        // The failure is rethrown only after fin has been posted.
        if (echec != null) throw echec
        return if (interrompu) FinDuCorps.ECOURTE else FinDuCorps.ABOUTI
    }

    companion object {
        const val NOM = "relevé des verdicts"
    }
}
