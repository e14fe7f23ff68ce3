package fr.dorranix.safedelete

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import fr.dorranix.safedelete.travaux.Chantiers
import fr.dorranix.safedelete.travaux.ServiceDeTravaux
import fr.dorranix.safedelete.vues.contrat.MessageDEtat
import fr.dorranix.serveur.ServeurDeSecours
import fr.dorranix.stubs.MediathequeDuTelephone
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.fakes.RoboIntentSender
import java.io.File
import java.time.Duration
import java.util.Properties
import javax.imageio.ImageIO
import kotlin.time.Duration.Companion.minutes

/**
 * L'hôte : ce que le téléphone fait autour de l'application, et rien de plus. Il sert le dossier
 * [medias] comme médiathèque, lance [Ecran], répond aux demandes de permissions et d'écriture
 * comme les réglages le disent, crée et démarre les services que l'application démarre, fait
 * tourner le fil principal et attend le travail de fond.
 *
 * Réglages (propriétés `appli.*`) : `permissions` et `ecriture` (`accorder` ou `refuser`),
 * `sortie` (dossier des images), `donnees` (où les données de l'application survivent d'un
 * lancement à l'autre, comme sur le téléphone).
 */
@OptIn(ExperimentalTestApi::class)
class Hote(private val reglages: Properties, medias: File) {

    private val app = RuntimeEnvironment.getApplication()
    private val donneesDeLAppli = app.filesDir.parentFile!!
    private val donnees = reglages.getProperty("appli.donnees")?.let(::File)
    private val sortie = File(reglages.getProperty("appli.sortie", "target/appli"))
    private var serveur: ServeurDeSecours? = null
    /** Les services que l'application a démarrés et qui ne se sont pas encore arrêtés. */
    val services = HashMap<String, ServiceController<ServiceDeTravaux>>()
    private var dernierePermission: Any? = null
    private var derniereEcriture: Any? = null
    private var vues = 0
    lateinit var controleur: ActivityController<Ecran>
    val ecran: Ecran get() = controleur.get()

    /** L'adresse de l'API : `appli.api`, ou le serveur de secours démarré ici. */
    val api: String = reglages.getProperty("appli.api") ?: run {
        val s = ServeurDeSecours { Properties().apply { putAll(reglages) } }
        serveur = s
        "http://127.0.0.1:${s.demarrer()}"
    }

    init {
        donnees?.takeIf { it.isDirectory }?.copyRecursively(donneesDeLAppli, overwrite = true)
        Robolectric.setupContentProvider(MediathequeDuTelephone::class.java, MediaStore.AUTHORITY).servir(medias)
    }

    /** Lance l'écran comme le lanceur du téléphone. */
    fun lancer() {
        controleur = Robolectric.buildActivity(Ecran::class.java).setup()
        tourner()
    }

    /** Fait tourner le téléphone jusqu'à ce que plus rien ne bouge. */
    fun tourner(limiteMs: Long = 30_000) {
        val limite = System.currentTimeMillis() + limiteMs
        var calme = 0
        while (calme < 5 && System.currentTimeMillis() < limite) {
            val looper = shadowOf(Looper.getMainLooper())
            // A message due within a second (a debounced render) still counts as work to wait for.
            val prochain = looper.nextScheduledTaskTime.toMillis()
            val bouge = !looper.isIdle || (prochain > 0 && prochain - SystemClock.uptimeMillis() < 1000) || repondre() || Chantiers.longs.enAttenteOuEnCours ||
                Chantiers.verdicts.enAttenteOuEnCours || Chantiers.unite.enAttenteOuEnCours
            looper.idle()
            // Each message once, however long it stays on the screen.
            message().takeIf { it !== dernierDit }?.also { dernierDit = it }?.texte?.takeIf { it.isNotEmpty() }?.let { dits += it }
            calme = if (bouge) 0 else calme + 1
            Thread.sleep(20)
            // The phone's clock runs as time passes: delayed messages come due.
            looper.idleFor(Duration.ofMillis(20))
        }
    }

    /** Répond à ce que l'application a demandé au système ; vrai s'il y avait quelque chose. */
    private fun repondre(): Boolean {
        var fait = false
        val ombre = shadowOf(ecran)
        val permission = ombre.lastRequestedPermission
        if (permission != null && permission !== dernierePermission) {
            dernierePermission = permission
            val accorder = reglages.getProperty("appli.permissions", "accorder") == "accorder"
            val noms = permission.requestedPermissions
            if (accorder) shadowOf(app).grantPermissions(*noms) else shadowOf(app).denyPermissions(*noms)
            val reponse = if (accorder) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            ecran.onRequestPermissionsResult(permission.requestCode, noms, IntArray(noms.size) { reponse })
            fait = true
        }
        val ecriture = ombre.lastIntentSenderRequest
        if (ecriture != null && ecriture !== derniereEcriture) {
            derniereEcriture = ecriture
            val accorder = reglages.getProperty("appli.ecriture", "accorder") == "accorder"
            // Sent by the activity, the request opened its consent screen; "Allow" there grants.
            if (accorder) app.sendBroadcast(shadowOf((ecriture.intentSender as RoboIntentSender).pendingIntent).savedIntent)
            shadowOf(Looper.getMainLooper()).idle()
            ombre.callOnActivityResult(ecriture.requestCode, if (accorder) -1 else 0, null)
            fait = true
        }
        while (true) {
            val intention = shadowOf(app).nextStartedService ?: break
            demarrer(intention)
            fait = true
        }
        while (shadowOf(app).nextStoppedService != null) {
            services.remove(ServiceDeTravaux::class.java.name)?.destroy()
            fait = true
        }
        services.entries.removeIf { (_, s) -> shadowOf(s.get()).isStoppedBySelf.also { if (it) s.destroy() } }
        return fait
    }

    /** Android crée le service s'il ne tourne pas, puis lui remet la commande. */
    private fun demarrer(intention: Intent) {
        val nom = intention.component?.className ?: return
        val service = services[nom]
        if (service == null) {
            services[nom] = Robolectric.buildService(ServiceDeTravaux::class.java, intention).create().startCommand(0, 1)
        } else {
            service.withIntent(intention).startCommand(0, 2)
        }
    }

    /** Les messages que l'application a dits depuis la dernière ligne d'état. */
    val dits = ArrayList<String>()

    private var dernierDit: MessageDEtat? = null

    private fun message(): MessageDEtat {
        val champ = Ecran::class.java.getDeclaredField("messageDEtat\$delegate").apply { isAccessible = true }
        return (champ.get(ecran) as androidx.compose.runtime.State<*>).value as MessageDEtat
    }

    /** La ligne d'état : ce que l'application a dit depuis la dernière, et ses notifications. */
    fun ligneDEtat(): String {
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence("android.text") ?: it.extras.getCharSequence("android.title") }
        val ligne = dits.joinToString(" / ") + if (notes.isEmpty()) "" else "  [notification : ${notes.joinToString(" | ")}]"
        dits.clear()
        return ligne
    }

    /**
     * Fait un geste : `libellé` touche la commande qui porte ce texte ; `texte=valeur` écrit la
     * valeur dans le champ qui montre ce texte ; `{api}` dans une valeur est l'adresse de l'API.
     * Sans [puisTourner], le téléphone n'est pas attendu : un travail retenu le reste.
     */
    fun ComposeUiTest.geste(geste: String, puisTourner: Boolean = true) {
        val (cible, valeur) = geste.split('=', limit = 2).let { it[0] to it.getOrNull(1) }
        val action = if (valeur == null) hasClickAction() else hasSetTextAction()
        val exacts = onAllNodes(hasText(cible) and action)
        val proches = onAllNodes(hasText(cible, substring = true) and action)
        // A row below the screen: scroll the list to it, as the user would.
        if (proches.fetchSemanticsNodes().isEmpty()) {
            runCatching { onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(cible, substring = true)) }
        }
        val noeud = (if (exacts.fetchSemanticsNodes().isNotEmpty()) exacts else proches).onFirst()
        runCatching { noeud.performScrollTo() }
        if (valeur == null) noeud.performClick() else noeud.performTextReplacement(valeur.replace("{api}", api))
        waitForIdle()
        if (puisTourner) tourner()
        waitForIdle()
    }

    /** Écrit l'image de l'écran sous [nom]. */
    fun ComposeUiTest.photo(nom: String): File {
        sortie.mkdirs()
        val fichier = File(sortie, "%02d-%s.png".format(vues++, nom.replace(Regex("[^\\p{L}0-9]+"), "_").take(40)))
        // A sheet or a question is a window of its own over the screen: the picture shows the one on top.
        ImageIO.write(onAllNodes(isRoot()).onLast().captureToImage().toAwtImage(), "png", fichier)
        return fichier
    }

    /** Arrête l'écran et range les données de l'application pour le prochain lancement. */
    fun fermer() {
        tourner()
        controleur.pause().stop().destroy()
        donnees?.let { d -> d.deleteRecursively(); donneesDeLAppli.copyRecursively(d, overwrite = true) }
        serveur?.arreter()
    }

    companion object {
        /** Lance l'application sous l'hôte, la dessine et rend la main à [bloc]. */
        fun avec(reglages: Properties, medias: File, bloc: ComposeUiTest.(Hote) -> Unit) {
            val hote = Hote(reglages, medias)
            hote.lancer()
            // A run of many steps on a busy machine takes more than the default minute; the
            // runTest around the desktop test keeps that minute unless told otherwise.
            System.setProperty("kotlinx.coroutines.test.default_timeout", "30m")
            runDesktopComposeUiTest(width = 420, height = 900, testTimeout = 10.minutes) {
                setContent { hote.ecran.contenu!!() }
                waitForIdle()
                hote.tourner()
                bloc(hote)
            }
            hote.fermer()
        }
    }
}
