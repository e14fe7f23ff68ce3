package fr.dorranix.safedelete

import android.util.Log
import fr.dorranix.api.Api
import fr.dorranix.safedelete.api.Signalements
import fr.dorranix.safedelete.etat.Destination
import fr.dorranix.safedelete.etat.Filtre
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.reglages.clientApi
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Ecran {

    private val gestionnaireErreurs = CoroutineExceptionHandler { _, e ->
        Log.e("safedelete", "travail court en échec", e)
    }

    private suspend fun surLeFilPrincipal(bloc: () -> Unit) = withContext(Dispatchers.Main) { bloc() }

    // Runs short background work; failures are only logged.
    private fun gesteCourt(travail: suspend () -> Unit) {
        // Each gesture gets its own scope, so nothing here cancels it, and exceptions reach the
        // logging handler.
        CoroutineScope(Dispatchers.IO + gestionnaireErreurs).launch { travail() }
    }

    private suspend fun envoyerSignalement(json: JSONObject, par: Map<String, List<Media>>) {
        // The screen is redrawn whether sending succeeds or throws, and the exception still
        // propagates.
        try {
            Signalements.envoyer(apiCourante(), json, par)
        } finally {
            surLeFilPrincipal { rendre() }
        }
    }

    private suspend fun verifierApiDisponible() {
        // Failure is ignored so the lock-check flag is always cleared.
        runCatching { clientApi(this, etatDuService).disponible() }
        surLeFilPrincipal {
            setVerificationDuVerrou(false)
            rendre()
        }
    }

    private suspend fun enregistrerReglagesSuite(client: Api, generation: Long) {
        // A null result means the API answered as expected.
        val erreur = client.joignable()
        surLeFilPrincipal {
            // A newer network gesture has superseded this one.
            if (!gestesReseau.estCourante(generation)) return@surLeFilPrincipal
            if (erreur != null) {
                dire(
                    "L'API ne répond pas comme attendu :\n$erreur\nRien n'a été examiné.")
                rendre()
                return@surLeFilPrincipal
            }
            if (!statut.quelqueChoseTravaille) dire("API joignable.")
            statut.destination = Destination.FICHIERS
            statut.filtre = Filtre.SUPPRIMABLES
            rendre()
            // Cheap work starts only once media access is granted; otherwise access is requested
            // first.
            if (!accesAuxMedias()) demanderLesMedias() else demarrerCeQuiEstBonMarche()
        }
    }
}
