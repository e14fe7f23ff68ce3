package fr.dorranix.attestation

import java.util.concurrent.CancellationException

/**
 * Interroge un oracle d'attestation et renvoie un [Etat] par element.
 *
 * Agnostique de ce qui est atteste : le producteur d'elements fournit une fonction qui resout a
 * la volee la cle de chaque element. Un element sans cle est renvoye INCONNU. N'importe quelle
 * exception de [Oracle.consulter] est absorbee en [ReponseDOracle.MUET], sauf les interruptions
 * et annulations. Sans aucune cle, l'oracle n'est pas appele.
 */
class Verification(
    private val oracle: Oracle,
) {
    /**
     * Résout les cles, interroge l'oracle si necessaire puis renvoie les verdicts. Les échecs de
     * l'oracle sont absorbés localement en [Attestation.INCONNU]. L'appel bloquant doit rester
     * hors du fil UI.
     */
    fun <T> verifier(
        elements: List<T>,
        cle: (T) -> String?,
    ): List<Etat<T>> {
        // Résolution de la clé pour chaque élément.
        val paires = elements.map { it to cle(it) }
        // Null keys are dropped. Repeated keys stay here and are collapsed by distinct before the
        // call.
        val cles = paires.mapNotNull { it.second }

        // Sans aucune clé à consulter : pas d'appel, tout INCONNU.
        if (cles.isEmpty()) return paires.map { Etat(it.first, Attestation.INCONNU) }

        // Consultation de l'oracle : n'importe quelle exception est absorbée en MUET (tout
        // INCONNU).
        val reponse =
            try {
                // distinct : chaque clé n'est demandée qu'une fois.
                oracle.consulter(cles.distinct())
            } catch (e: InterruptedException) {
                // L'interruption ne doit pas être blanchie : on restaure le drapeau et on propage.
                Thread.currentThread().interrupt()
                throw e
            } catch (e: CancellationException) {
                // CancellationException extends IllegalStateException, so without this catch it
                // would be swallowed as MUET.
                throw e
            } catch (_: Exception) {
                // Only Exception is absorbed. Errors still propagate.
                ReponseDOracle.MUET
            }

        // The result has one Etat per element, in input order. Elements sharing a key get the same
        // verdict, and keys the oracle omitted read INCONNU.
        return paires.map { (element, cleElement) ->
            Etat(element, if (cleElement == null) Attestation.INCONNU else reponse.de(cleElement))
        }
    }
}
