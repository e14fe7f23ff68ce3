package fr.dorranix.safedelete

import androidx.compose.ui.test.ExperimentalTestApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Le démarrage de l'application sur les stand-ins (README) :
 * `mvn -B test -Dtest=Demarrage -Dappli.medias=<dossier> -Dappli.gestes="…;…"`.
 * Chaque geste est fait dans l'ordre ; après chacun, une image et la ligne d'état.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class Demarrage {
    @Test
    fun demarrer() {
        val reglages = System.getProperties()
        val medias = File(reglages.getProperty("appli.medias", "target/appli/telephone")).apply { mkdirs() }
        Hote.avec(reglages, medias) { hote ->
            println("[appli] API : ${hote.api}")
            println("[appli] ${hote.run { photo("depart") }} : ${hote.ligneDEtat()}")
            for (geste in reglages.getProperty("appli.gestes", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
                with(hote) { geste(geste) }
                println("[appli] « $geste » → ${hote.run { photo(geste) }} : ${hote.ligneDEtat()}")
            }
        }
    }
}
