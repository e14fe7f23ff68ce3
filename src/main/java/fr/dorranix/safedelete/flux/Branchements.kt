package fr.dorranix.safedelete.flux

import fr.dorranix.inventaire.Changement
import fr.dorranix.safedelete.magasin.Effacees
import fr.dorranix.safedelete.magasin.Magasin
import fr.dorranix.safedelete.politique.Approbation
import fr.dorranix.safedelete.suppression.Suppressions
import fr.dorranix.safedelete.travaux.Chantiers
import fr.dorranix.safedelete.travaux.Reservations
import fr.dorranix.safedelete.verdicts.AVerifier
import fr.dorranix.safedelete.verdicts.Verdicts

/**
 * Pose les rappels entre l'inventaire, les verdicts, les réservations et
 * l'approbation; [retirer] les enlève tous.
 */
object Branchements {

    /**
     * Each hook is a single assignable property, so calling this again replaces the previous
     * callbacks rather than adding to them.
     */
    fun poser() {
        // chaque changement d'inventaire se répercute sur le tampon à vérifier et sur les verdicts
        Magasin.quandLInventaireChange = { quoi ->
            when (quoi) {
                is Changement.Ajout -> AVerifier.deposer(quoi.entrees.map { it.charge })
                is Changement.Retrait -> Verdicts.retirer(quoi.ids.mapNotNull { it.toLongOrNull() }.toSet())
                is Changement.Reconstruit -> {
                    // The buffer is emptied before verdicts are pruned, so entries queued against
                    // the old inventory are not checked after the rebuild. Ids that are not
                    // numeric are dropped by toLongOrNull.
                    AVerifier.vider()
                    // inventaire reconstruit: on élague les verdicts et on oublie les autorisations
                    Verdicts.elaguer(quoi.ids.mapNotNull { it.toLongOrNull() }.toSet())
                    Suppressions.oublierLesAutorisations()
                }
            }
        }
        // une réservation libérée relance l'unité du chantier
        Reservations.quandCaSeLibere = { Chantiers.unite.relancer() }
        // un média effacé n'a plus de verdict
        Effacees.quandOnEfface = { partis -> Verdicts.retirer(partis) }
        // l'approbation change: les suppressions en cours sont abandonnées
        Approbation.quandLApprobationChange = { Suppressions.toutAbandonner() }
    }

    /**
     * Clears exactly the four hooks that poser sets. Keep the two lists in step when adding a
     * hook.
     */
    fun retirer() {
        Magasin.quandLInventaireChange = null
        Reservations.quandCaSeLibere = null
        Effacees.quandOnEfface = null
        Approbation.quandLApprobationChange = null
    }
}
