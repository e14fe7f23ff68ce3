package fr.dorranix.safedelete

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.WindowInsetsController
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.luminance
import androidx.lifecycle.lifecycleScope
import fr.dorranix.api.Api
import fr.dorranix.api.Cadence
import fr.dorranix.api.EtatDuService
import fr.dorranix.neon.ThemeNeon
import fr.dorranix.neon.paletteCourante
import fr.dorranix.safedelete.api.Signalements
import fr.dorranix.safedelete.constantes.DefautsDePolitique
import fr.dorranix.safedelete.constantes.Distribution
import fr.dorranix.safedelete.contrat.Contrats
import fr.dorranix.safedelete.contrat.Transitions
import fr.dorranix.safedelete.etat.Alerte
import fr.dorranix.safedelete.etat.Destination
import fr.dorranix.safedelete.etat.Filtre
import fr.dorranix.safedelete.etat.Geste
import fr.dorranix.safedelete.etat.Statut
import fr.dorranix.safedelete.etat.SuiteDeLaDemandeDesMedias
import fr.dorranix.safedelete.etat.Tri
import fr.dorranix.safedelete.etat.VoieLongue
import fr.dorranix.safedelete.etat.alertes
import fr.dorranix.safedelete.etat.motDeFinDePasse
import fr.dorranix.safedelete.etat.permissionsMedias
import fr.dorranix.safedelete.etat.peutDemanderLesPermissions
import fr.dorranix.safedelete.etat.scan
import fr.dorranix.safedelete.etat.suiteDeLaDemandeDesMedias
import fr.dorranix.safedelete.flux.Branchements
import fr.dorranix.safedelete.magasin.Effacees
import fr.dorranix.safedelete.magasin.Magasin
import fr.dorranix.safedelete.magasin.soumissibles
import fr.dorranix.safedelete.mediatheque.Mediatheque
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.ordonnancement.Genres
import fr.dorranix.safedelete.ordonnancement.Ordonnancement
import fr.dorranix.safedelete.politique.Approbation
import fr.dorranix.safedelete.politique.EmpreinteApprouvee
import fr.dorranix.safedelete.politique.Politique
import fr.dorranix.safedelete.reglages.Reglages
import fr.dorranix.safedelete.reglages.clientApi
import fr.dorranix.safedelete.scan.EcritureDeLInventaire
import fr.dorranix.safedelete.scan.LectureDeLaMediatheque
import fr.dorranix.safedelete.scan.TravailDeScan
import fr.dorranix.safedelete.suppression.AccordEnVigueur
import fr.dorranix.safedelete.suppression.AvisDuServeur
import fr.dorranix.safedelete.suppression.Effacement
import fr.dorranix.safedelete.suppression.FileDeGestes
import fr.dorranix.safedelete.suppression.OrdreDEffacement
import fr.dorranix.safedelete.suppression.RelectureLocale
import fr.dorranix.safedelete.suppression.RetraitDeLInventaire
import fr.dorranix.safedelete.suppression.Suppressions
import fr.dorranix.safedelete.suppression.TravailDeCampagne
import fr.dorranix.safedelete.taches.EtatDeTache
import fr.dorranix.safedelete.taches.GesteDeTache
import fr.dorranix.safedelete.taches.Taches
import fr.dorranix.safedelete.travaux.ApresUnTravailLong
import fr.dorranix.safedelete.travaux.Chantiers
import fr.dorranix.safedelete.travaux.Depart
import fr.dorranix.safedelete.travaux.ServiceDeTravaux
import fr.dorranix.safedelete.travaux.Travail
import fr.dorranix.safedelete.travaux.apresUnTravailLong
import fr.dorranix.safedelete.verdicts.AVerifier
import fr.dorranix.safedelete.verdicts.PompeDeVerdicts
import fr.dorranix.safedelete.verdicts.ReceptionDesVerdicts
import fr.dorranix.safedelete.verdicts.Releve
import fr.dorranix.safedelete.verdicts.ServeurDesVerdicts
import fr.dorranix.safedelete.verdicts.Verdicts
import fr.dorranix.safedelete.verdicts.aElaguer
import fr.dorranix.safedelete.verdicts.aFaireVerifier
import fr.dorranix.safedelete.vues.Assemblage
import fr.dorranix.safedelete.vues.contrat.Cadre
import fr.dorranix.safedelete.vues.contrat.Gestes
import fr.dorranix.safedelete.vues.contrat.MessageDEtat
import fr.dorranix.safedelete.vues.politique.questionDApprobation
import fr.dorranix.safedelete.vues.politique.questionDeRedondance
import fr.dorranix.safedelete.vues.politique.questionDeRefusDeTransition
import fr.dorranix.safedelete.vues.politique.questionDeRetrait
import fr.dorranix.safedelete.vues.questions.PoserLaQuestion
import fr.dorranix.safedelete.vues.questions.Question
import fr.dorranix.safedelete.vues.style.StyleNeon
import fr.dorranix.safedelete.vues.supprimables.questionSupprimerLaSelection
import fr.dorranix.safedelete.vues.supprimables.questionToutSupprimer
import fr.dorranix.safedelete.vues.verrou.EcranDeVerrou
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Ecran : ComponentActivity(), Gestes, Releve.Rapport {

    private val statut = Statut()

    private val filDInterface = Handler(Looper.getMainLooper())

    /** Reprojette les verdicts une fois la salve passée, puis redessine. */
    private val reprojeterLesVerdicts = Runnable {
        statut.projeterLesVerdicts()
        rendre()
    }

    /** Redessine l'avancement sans refaire la projection. */
    private val rendreLAvancement = Runnable { rendre() }

    private lateinit var approbation: Approbation

    /**
     * Each increment makes Compose redraw everything that reads the value.
     */
    private var versionDeRendu by mutableIntStateOf(0)

    private var messageDEtat by mutableStateOf(MessageDEtat())

    private var questionPosee by mutableStateOf<Question?>(null)

    /** La génération de blocage sous laquelle la question en cours a été posée. */
    private var generationDeLaQuestion: Long = 0L

    /** Une vérification du verrou lancée par l'utilisateur est en cours. */
    private var verificationDuVerrou by mutableStateOf(false)

    private lateinit var releve: Releve

    /** Vrai entre onResume et onPause. */
    private var repris = false

    /** Les permissions d'accès aux médias. */
    private val PERMISSIONS_MEDIAS = permissionsMedias(Build.VERSION.SDK_INT)

    /** Les permissions demandées : l'accès aux médias et la lecture de leur localisation. */
    private val PERMISSIONS_DEMANDEES = PERMISSIONS_MEDIAS +
            Manifest.permission.ACCESS_MEDIA_LOCATION

    private val demandeDesMedias = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { resultats ->
        // La suite à donner est décidée par l'état, pas ici.
        when (suiteDeLaDemandeDesMedias(accesAuxMedias(), resultats.keys, PERMISSIONS_MEDIAS.toSet())) {
            SuiteDeLaDemandeDesMedias.DEMARRER -> demarrerCeQuiEstBonMarche()
            SuiteDeLaDemandeDesMedias.RENDRE -> rendre()
            SuiteDeLaDemandeDesMedias.REFUSER ->
                dire("Sans accès aux medias ET aux vidéos, l'application ne peut rien dire de complet — elle préfère ne rien dire.")
        }
    }

    private val demandeDeNotification = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { rendre() }

    /** La demande d'écriture au système, avant un effacement. */
    private val demandeDEcriture = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { resultat -> constaterCeQueLeSystemeAFait(resultat.resultCode == Activity.RESULT_OK) }

    /** Les gestes rangés avant une fermeture, repris au démarrage. */
    private var gestesAReprendre: List<Suppressions.GesteRange> = emptyList()

    /** Numérote les gestes réseau : seule la réponse du dernier est prise en compte. */
    private val gestesReseau = GenerationDeGeste()

    /** Les exceptions non rattrapées des travaux courts, écrites au journal. */
    private val filetDesTravauxCourts: CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, erreur -> Log.e(JOURNAL, "geste court interrompu", erreur) }

    /** La dernière fin de la voie longue déjà traitée ; lue au chantier à la première demande. */
    private var finVue: Long
        get() = finLongueTraitee ?: Chantiers.longs.finA.also { finLongueTraitee = it }
        set(valeur) { finLongueTraitee = valeur }

    /** La dernière fin du relevé des verdicts déjà traitée ; lue au chantier à la première demande. */
    private var finDesVerdicts: Long
        get() = finDesVerdictsTraitee ?: Chantiers.verdicts.finA.also { finDesVerdictsTraitee = it }
        set(valeur) { finDesVerdictsTraitee = valeur }

    /**
     * This is a 200 ms debounce. A burst of verdict changes leaves only one pending post, so one
     * projection and one render follow.
     */
    private fun armerLaReprojection() {
        if (!filDInterface.hasCallbacks(reprojeterLesVerdicts)) {
            filDInterface.postDelayed(reprojeterLesVerdicts, 200)
        }
    }

    private fun armerLeRenduDAvancement() {
        // Seules les pages Tâches et Tableau montrent l'avancement.
        if (statut.destination != Destination.TACHES && statut.destination != Destination.TABLEAU) return
        // Une reprojection déjà armée redessinera de toute façon.
        if (filDInterface.hasCallbacks(reprojeterLesVerdicts)) return
        // Only one progress render is pending at a time, and none is added while a reprojection is
        // pending.
        if (!filDInterface.hasCallbacks(rendreLAvancement)) {
            filDInterface.postDelayed(rendreLAvancement, 200)
        }
    }

    /** Pose une question, rattachée à l'état du service au moment où elle est posée. */
    private fun poserQuestion(question: Question?) {
        // The question keeps the block generation of the moment it is asked.
        // questionQuandLeServiceEst may drop it straight away for the current service state.
        val instantane = etatDuService.instantane()
        generationDeLaQuestion = instantane.generationDeBlocage
        questionPosee = questionQuandLeServiceEst(question, generationDeLaQuestion, instantane)
        // Une question écartée par l'état du service : on redessine quand même.
        if (question != null && questionPosee == null) rendre()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Branchements.poser()
        actionBar?.hide()
        enableEdgeToEdge()

        // Les carnets sont lus avant le premier rendu.
        Effacees.ouvrirLeCarnet(filesDir)
        gestesAReprendre = Suppressions.ouvrirLeCarnetDesGestes(filesDir)
        Contrats.ouvrir(filesDir)
        approbation = Approbation(this)
        // Verdicts are received on the IO thread through gesteCourt.
        val reception = ReceptionDesVerdicts { json, par -> gesteCourt { envoyerSignalement(json, par) } }
        releve = Releve(
            { ServeurDesVerdictsApi(apiCourante()) },
            { bloc -> runOnUiThread { bloc() } },
            this,
            reception
        )
        setContent { Peindre() }

        // Premier lancement : les réglages d'abord.
        if (!Reglages.lire(this).completes) {
            statut.destination = Destination.REGLAGES
            rendre(); return
        }

        rendre()
        if (statut.destination == Destination.REGLAGES) return
        if (!accesAuxMedias()) { demanderLesMedias(); return }
        demarrerCeQuiEstBonMarche()
    }

    /** Relève les faits du système et les recopie dans le statut. */
    private fun releverLeSysteme() {
        val scan = Magasin.lire(this)
        val valeurs = Reglages.lire(this)
        // Only the exact job name "suppression en masse" counts as a campaign. Any other occupant
        // is shown as a scan.
        statut.voieLongue = when (Chantiers.longs.occupeePar) {
            null                     -> VoieLongue.LIBRE
            TravailDeCampagne.NOM    -> VoieLongue.CAMPAGNE
            else                     -> VoieLongue.SCAN
        }
        statut.avancementScan = Chantiers.longs.avancement
        statut.releveEnCours = Chantiers.verdicts.occupeePar != null
        statut.reglagesComplets = valeurs.completes
        statut.api = valeurs.api
        statut.cle = valeurs.cle
        statut.accesMedias = accesAuxMedias()
        statut.localisationLisible = checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        statut.banni = etatDuService.banni
        // Below API 33 there is no runtime notification permission, so notifications count as
        // allowed.
        statut.notifications = Build.VERSION.SDK_INT < 33 ||
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        statut.permissionsDejaDemandees = Reglages.permissionsDejaDemandees(this)
        statut.redemanderPossible = peutDemanderLesPermissions(
            dejaDemandees = statut.permissionsDejaDemandees,
            rationale = PERMISSIONS_DEMANDEES.any {
                // Asking again is possible only for a permission that is still missing and for
                // which Android would show a rationale.
                checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED &&
                        shouldShowRequestPermissionRationale(it)
            }
        )
        statut.politiqueApprouvee = approbation.approuvee(statut.politique)
        statut.dateApprobation = approbation.date()
        // -1 stands for "no local scan".
        statut.ageScanLocal = scan?.age() ?: -1L
        // Le seuil de fraîcheur vient de la politique, une heure à défaut.
        statut.seuilFraicheur = Politique.de(statut.politique)?.fraicheurScanLocal ?: DefautsDePolitique.FRAICHEUR_SCAN_LOCAL_S
        statut.empreintesSoumissibles = soumissibles(scan?.identifiants, Effacees.tous())
        statut.fileDAttente = Suppressions.enAttente
        statut.attendentLeSysteme = Suppressions.attendentLeSysteme
        statut.horsDAtteinte = Suppressions.horsDAtteinte
        statut.enTraitement = Suppressions.enTraitement
    }

    /** Les alertes à afficher, calculées sur l'état courant. */
    private fun lesAlertes(): List<Alerte> {
        val etat = statut.etat()
        return etat.alertes(
            banni = statut.banni,
            disparues = statut.disparues.size,
            tachesQuiAttendent = Taches.toutes().count { it.etat == EtatDeTache.ATTEND_VOUS },
            ageScanLocal = statut.ageScanLocal,
            seuilFraicheur = statut.seuilFraicheur,
            impossibles = Suppressions.nombreImpossibles,
        )
    }

    /** Relève, redessine, puis présente au système ce qui attend sa confirmation. */
    private fun rendre() {
        releverLeSysteme()
        val instantane = etatDuService.instantane()
        // Every render checks the open question again against the generation it was asked under. A
        // question asked before the service became blocked can then be dropped.
        questionPosee = questionQuandLeServiceEst(questionPosee, generationDeLaQuestion, instantane)
        versionDeRendu++
        presenterCeQuiAttendLeSysteme()
    }

    /** Un geste court, lancé sur le fil IO dans la portée de l'écran. */
    private fun gesteCourt(travail: suspend () -> Unit) {
        // Errors are logged and not rethrown. lifecycleScope cancels the work when the screen is
        // destroyed.
        lifecycleScope.launch(Dispatchers.IO + filetDesTravauxCourts) { travail() }
    }

    /** Exécute un bloc sur le fil principal. */
    private suspend fun surLeFilPrincipal(bloc: () -> Unit) = withContext(Dispatchers.Main) { bloc() }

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
            verificationDuVerrou = false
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

    /** L'écran est redessiné quand cette valeur change. Le compte n'a pas d'autre rôle. */
    private fun abonnerAuRendu(): Int = versionDeRendu

    @Composable
    private fun Peindre() {
        ThemeNeon { Contenu() }
    }

    @Composable
    private fun Contenu() {
        // La lecture abonne ce composable à chaque rendu.
        abonnerAuRendu()
        // Les barres système prennent des symboles foncés sur fond clair, clairs sur fond sombre.
        val palette = paletteCourante()
        // A background with luminance above 0.5 is treated as light, so the system bar uses dark
        // icons.
        val fondHautClair = palette.enteteFond.luminance() > 0.5f
        val fondBasClair = palette.corpsFond.luminance() > 0.5f
        // The effect runs again only when one of the two brightness flags changes.
        LaunchedEffect(fondHautClair, fondBasClair) {
            window.insetsController?.setSystemBarsAppearance(
                (if (fondHautClair) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0) or
                        (if (fondBasClair) WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0),
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            )
        }
        val style = remember(palette) { StyleNeon(palette) }
        // Le verrou passe avant le reste : tant qu'il tient, rien d'autre ne s'affiche.
        val instantane = etatDuService.instantane()
        val blocage = instantane.blocage()
        // While the service is blocked, only the lock screen is composed. The return skips the
        // rest of the screen and any open question.
        if (blocage != EtatDuService.Blocage.AUCUN) {
            EcranDeVerrou(
                blocage = blocage,
                motif = instantane.miseAJour ?: "",
                reprise = instantane.repriseLisible(),
                style = style,
                enVerification = verificationDuVerrou,
                reessayer = {
                    verificationDuVerrou = true
                    gesteCourt { verifierApiDisponible() }
                },
                ouvrirLeDepot = {
                    runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Distribution.DEPOT)))
                    }
                },
            )
            return
        }
        val cadre = Cadre(statut, this, palette)
        Assemblage(
            cadre = cadre,
            alertes = lesAlertes(),
            messageDEtat = { messageDEtat },
        )
        // La question se pose par-dessus le reste.
        PoserLaQuestion(
            question = questionPosee,
            style = style,
            refermer = { questionPosee = null },
        )
    }

    /** Vrai si toutes les permissions d'accès aux médias sont accordées. */
    private fun accesAuxMedias(): Boolean =
        PERMISSIONS_MEDIAS.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    private fun apiCourante(): Api = clientApi(this, etatDuService)

    // --- ce qui peut se faire ET ce qui se fait ---------------------------
    //
    // Tout geste qui agit passe d'abord par [refuse].

    /**
     * Relève les faits et dit si le geste est refusé ; si oui, en donne le motif
     * et redessine.
     */
    private fun refuse(geste: Geste): Boolean {
        releverLeSysteme()
        // When there is no obstacle, the gesture goes ahead. A refusal shows its reason and
        // redraws.
        val motif = statut.obstacle(geste)?.motif ?: return false
        repondre(motif)
        rendre()
        return true
    }

    /** Note la demande, puis demande les permissions au système. */
    private fun demanderLesMedias(quoi: Array<String> = PERMISSIONS_DEMANDEES) {
        Reglages.noterLaDemandeDePermissions(this)
        demandeDesMedias.launch(quoi)
    }

    /** Pose un message d'état, sur le fil principal. */
    override fun dire(quoi: String) { runOnUiThread { messageDEtat = MessageDEtat(quoi) } }

    /** Pose la réponse à un geste de l'utilisateur, sur le fil principal. */
    private fun repondre(quoi: String) {
        runOnUiThread { messageDEtat = MessageDEtat(quoi, MessageDEtat.Nature.REPONSE) }
    }

    override fun filtrer(f: Filtre) { messageDEtat = MessageDEtat(); statut.filtre = f; rendre() }

    override fun trier(t: Tri) { messageDEtat = MessageDEtat(); statut.tri = t; rendre() }

    /** Change de page, si le geste n'est pas refusé. */
    override fun aller(ou: Destination) {
        messageDEtat = MessageDEtat()
        if (refuse(Geste.NAVIGUER)) return
        statut.destination = ou; rendre()
    }

    override fun reinterroger() {
        // A refused survey still hooks the observers, so a job already running shows its progress.
        if (refuse(Geste.REINTERROGER)) { suivreLeChantier(); return }
        val scan = Magasin.lire(this)
        if (scan == null) { dire("Aucun scan local lisible — « Rescanner le téléphone » d'abord."); return }
        pompeDeVerdicts.reprendre()
        suivreLeChantier()
        val scanReel = statut.etat().scan
        installerLOrdonnancement()
        when (val inscription = Ordonnancement.inscrire(Ordonnancement.tacheDeReleveComplet(scanReel))) {
            Ordonnancement.Inscription.Ajoutee -> {}
            Ordonnancement.Inscription.DejaPresente ->
                dire("un rafraîchissement est déjà demandé.")
            is Ordonnancement.Inscription.Refusee ->
                dire("le rafraîchissement n'a pas été enregistré : ${inscription.raison}")
        }
    }

    /**
     * Avec un scan local, reprend les gestes rangés et réinterroge le serveur.
     * Sans scan, mène à la page des fichiers : le scan n'est pas lancé d'office.
     */
    private fun demarrerCeQuiEstBonMarche() {
        val scan = Magasin.lire(this)
        // With at least one media in the scan, stored gestures are queued again before the server
        // is asked. An empty or missing scan leads to the files page instead.
        if ((scan?.medias?.size ?: 0) > 0) { reprendreLesGestesRanges(); reinterroger(); return }
        statut.destination = Destination.FICHIERS
        dire("Aucun scan local : il n'y a rien à comparer. « Rescanner le téléphone » s'en charge — c'est long, et c'est vous qui décidez quand.")
        rendre()
    }

    /**
     * Remet en file les gestes de suppression rangés avant une fermeture ; chacun
     * repasse par ses deux contrôles.
     */
    private fun reprendreLesGestesRanges() {
        if (gestesAReprendre.isEmpty()) return
        // The list is cleared before the scan is read. Stored gestures are taken only once, even
        // when the scan is missing.
        val rangees = gestesAReprendre
        gestesAReprendre = emptyList()
        val scan = Magasin.lire(this) ?: return
        val medias = scan.medias
        val parIdentifiant = medias.associateBy { it.id }
        val approuvee = approbation.empreinteApprouvee()
        val reprises = Suppressions.reprendreLesGestes(rangees) { geste, id ->
            parIdentifiant[id]?.let { media -> Suppressions.mettreEnFile(
                media = media,
                approbation = approuvee,
                relecture = RelectureMediatheque(applicationContext),
                serveur = ServeurApi(applicationContext),
                effaceur = effaceur(),
                vigueur = accordEnVigueur(),
                apresEffacement = retraitDeLInventaire(),
                geste = geste.cle,
                libelleDuGeste = geste.libelle,
            ) } ?: false
        }
        if (reprises > 0) dire("$reprises suppression(s) demandée(s) avant la fermeture ont été reprises — chacune repasse par ses deux contrôles.")
    }

    override fun examiner() {
        // The observers are hooked before the check, so a long job waiting or running stays
        // followed even if the scan is refused.
        if (Chantiers.longs.enAttenteOuEnCours) suivreLeChantier()
        if (refuse(Geste.SCANNER)) return
        pompeDeVerdicts.reprendre()
        demanderNotification()
        suivreLeChantier()
        installerLOrdonnancement()
        when (val inscription = Ordonnancement.inscrire(Ordonnancement.tacheDeScan())) {
            Ordonnancement.Inscription.Ajoutee ->
                dire("scan local demandé — il continue même si vous quittez l'application.")
            Ordonnancement.Inscription.DejaPresente ->
                dire(Ordonnancement.pourquoiCaNAvancePas().firstOrNull() ?: "un scan est déjà demandé.")
            is Ordonnancement.Inscription.Refusee ->
                dire("le scan n'a pas été enregistré : ${inscription.raison}")
        }
        rendre()
    }

    override fun arreter() {
        if (refuse(Geste.ARRETER)) return
        val enCours = Chantiers.longs.nom
        // This must be read before ServiceDeTravaux.arreter, while the long lane is still reported
        // as busy.
        val abandonnees = statut.voieLongue == VoieLongue.CAMPAGNE
        // Une campagne arrêtée abandonne aussi les gestes en attente.
        val oubliees = if (abandonnees) Suppressions.toutAbandonner() else ""
        ServiceDeTravaux.arreter(this)
        // trim only removes blanks at the ends when the abandon text is empty.
        dire(if (abandonnees) ("arrêt demandé — la suppression s'interrompt au lot suivant. $oubliees" +
            "Ce qui est déjà parti l'a été après ses deux contrôles ; le reste est intact.").trim()
        else "arrêt demandé — $enCours s'interrompt au fichier suivant. " +
            "Un scan interrompu n'écrit rien.")
        rendre()
    }

    /** L'effaceur, l'accord en vigueur et le retrait de l'inventaire, construits à la demande. */
    private fun effaceur() = Effacement.EffaceurMediatheque(applicationContext)

    private fun accordEnVigueur(): AccordEnVigueur = object : AccordEnVigueur {
        override fun empreinteApprouvee() = approbation.empreinteApprouvee()
    }

    private fun retraitDeLInventaire() = RetraitDeLInventaire { partis -> Magasin.retirer(applicationContext, partis) }

    /** Met un fichier en file de suppression. */
    override fun supprimerUne(media: Media) {
        if (refuse(Geste.SUPPRIMER_UNE)) return
        val approuvee = approbation.empreinteApprouvee()
        Suppressions.mettreEnFile(
            media = media,
            approbation = approuvee,
            relecture = RelectureMediatheque(applicationContext),
            serveur = ServeurApi(applicationContext),
            effaceur = effaceur(),
            vigueur = accordEnVigueur(),
            apresEffacement = retraitDeLInventaire(),
        )
        rendre()
    }

    // --- la sélection -------------------------------------------------------
    //
    // Seuls les filtres qui peuvent supprimer permettent une sélection.

    /** Ajoute un fichier à la sélection, ou l'en retire s'il y est déjà. */
    override fun selectionner(media: Media?) {
        if (!statut.filtre.peutSupprimer) return
        statut.selection = when {
            // A null selection means selection mode is off, and an empty set means it is on with
            // nothing ticked. A null media only turns the mode on.
            media == null            -> if (statut.selection == null) emptySet() else statut.selection
            statut.selection == null -> setOf(media.id) // première coche : on entre en mode sélection
            statut.selection!!.contains(media.id) -> statut.selection!!.minus(media.id)
            else                     -> statut.selection!!.plus(media.id)
        }
        rendre()
    }

    /**
     * Sélectionne tous les fichiers du filtre affiché ; si la sélection en compte
     * déjà autant, la vide.
     */
    override fun toutSelectionner() {
        if (!statut.filtre.peutSupprimer) return
        val tous = statut.fichiersDuFiltre().mapTo(HashSet()) { it.first.id }
        val actuelle = statut.selection
        // Only the sizes are compared. A selection of the same size as the filter counts as "all"
        // and is emptied.
        statut.selection = if (actuelle != null && actuelle.size == tous.size) emptySet() else tous
        rendre()
    }

    /** Ferme la sélection. */
    override fun sortirDeSelection() {
        statut.selection = null
        rendre()
    }

    /** Supprime la sélection, après confirmation. */
    override fun supprimerLaSelection() {
        if (refuse(Geste.TOUT_SUPPRIMER)) return
        val selection = statut.mediasSelectionnes()
        if (selection.isEmpty()) return
        val poids = selection.sumOf { it.taille }
        poserQuestion(questionSupprimerLaSelection(selection.size, poids) {
            // The check runs again on confirmation, because the state may have changed while the
            // question was open. The selection itself is the one captured when the question was
            // asked.
            if (refuse(Geste.TOUT_SUPPRIMER)) return@questionSupprimerLaSelection
            val approuvee = approbation.empreinteApprouvee()
            suivreLeChantier()
            inscrireUneCampagne("selection", "Suppression de ${selection.size} fichier(s) choisis", selection, approuvee)
            statut.selection = null
            rendre()
        })
    }

    /** Supprime tous les fichiers supprimables, après confirmation. */
    override fun toutSupprimer() {
        if (refuse(Geste.TOUT_SUPPRIMER)) return
        val medias = statut.supprimables
        poserQuestion(questionToutSupprimer(medias.size) {
            // The check runs again when confirmed. The media list is still the one read when the
            // question was asked.
            if (refuse(Geste.TOUT_SUPPRIMER)) return@questionToutSupprimer
            val approuvee = approbation.empreinteApprouvee()
            suivreLeChantier()
            inscrireUneCampagne("tout", "Suppression de ${medias.size} fichier(s) vérifiés", medias, approuvee)
            rendre()
        })
    }

    override fun approuver() {
        if (refuse(Geste.APPROUVER)) return
        val politique = statut.politique ?: return
        poserQuestion(questionDApprobation(politique) {
            // Une seconde question si l'approbation abandonne quelque chose.
            val question = questionDeRedondance(politique) { poserLApprobation(politique) }
            if (question == null) poserLApprobation(politique) else poserQuestion(question)
        })
    }

    /** Enregistre l'approbation, une fois les questions franchies. */
    private fun poserLApprobation(pol: JSONObject) {
        val quand = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd 'à' HH:mm", Locale.FRANCE))
        // Gestures already queued are abandoned before the new approval is recorded. The returned
        // text is placed before the final sentence, and trim only removes blanks at the ends.
        val perdu = Suppressions.toutAbandonner()
        approbation.poser(pol, quand)
        dire(("Politique approuvée. $perdu" + "Les suppressions sont possibles.").trim())
        rendre()
    }

    override fun accorderLesPermissions() {
        val manquantes = PERMISSIONS_DEMANDEES.filter {
            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (manquantes.isEmpty()) {
            dire("Tout est déjà accordé."); rendre(); return
        }
        // Quand Android ne redemande plus, on ouvre la page de l'application dans ses réglages.
        val dejaDemandees = Reglages.permissionsDejaDemandees(this)
        val rationale = manquantes.any { shouldShowRequestPermissionRationale(it) }
        if (peutDemanderLesPermissions(dejaDemandees, rationale)) {
            demanderLesMedias(manquantes.toTypedArray())
            return
        }
        dire("Android ne redemandera plus : ouvrez « Autorisations » sur la page qui vient de s'afficher.")
        runCatching {
            // A "package:" URI opens this app's own details page.
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")))
        }.onFailure { dire("Impossible d'ouvrir les réglages d'Android (${it.javaClass.simpleName}).") }
        rendre()
    }

    override fun rafraichirLaPolitique() {
        if (refuse(Geste.RELIRE_LA_POLITIQUE)) return
        // The number is taken before the request. Only the answer to the latest network gesture is
        // applied on the main thread.
        val generation = gestesReseau.commencer()
        val api = apiCourante()
        dire("relecture de la politique…")
        gesteCourt {
            // optJSONObject yields null when the reply has no "politique" object. That case is
            // reported, and the current policy is kept.
            val obtenu = runCatching { api.politique().optJSONObject("politique") }
            surLeFilPrincipal {
                // Une réponse d'un geste dépassé est ignorée.
                if (!gestesReseau.estCourante(generation)) return@surLeFilPrincipal
                obtenu
                    .onSuccess { nouvelle ->
                        if (nouvelle != null) statut.politique = nouvelle
                        dire(if (nouvelle == null) "Le serveur n'a joint aucune politique." else "Politique relue.")
                        rendre()
                    }
                    .onFailure { dire("Impossible de relire la politique : ${it.message}"); rendre() }
            }
        }
    }

    override fun annulerLaSuppression(media: Media) {
        val message = when (Suppressions.annulerUneSuppression(media.id)) {
            FileDeGestes.Renoncement.RETIREE ->
                "${media.nom} ne sera pas effacé. Vous pouvez le redemander quand vous voulez."
            FileDeGestes.Renoncement.EN_VOL ->
                "${media.nom} est déjà parti au système : ce qui est en vol va à son terme."
            FileDeGestes.Renoncement.INTROUVABLE ->
                "${media.nom} n'attend plus : son tour est passé pendant que vous regardiez. Sa fiche dit ce qu'il est devenu."
        }
        dire(message)
        statut.fileDAttente = Suppressions.enAttente
        rendre()
    }

    override fun agirSurTache(cle: String, geste: GesteDeTache) {
        when {
            // Branch order matters. Abandon and authorise apply only to keys starting with
            // "geste:". "voie:longue" stops the long lane whatever the gesture.
            geste == GesteDeTache.ABANDONNER && cle.startsWith("geste:") -> {
                val abandonnes = Suppressions.abandonnerLeGeste(cle)
                dire(if (abandonnes > 0)
                    "$abandonnes fichier(s) ne seront pas effacés. Rien n'a été supprimé — vous pouvez les redemander quand vous voulez."
                else "Il n'y avait plus rien à abandonner.")
                rendre()
            }
            cle == "transition:contrat" && geste == GesteDeTache.POURSUIVRE -> {
                Suppressions.jugerLaTransition(Transitions.Jugement.ACCEPTEE)
                dire("Les suppressions en attente repartent — chacune sera rehachée et revérifiée sous la NOUVELLE politique.")
                rendre()
            }
            cle == "transition:contrat" && geste == GesteDeTache.REFUSER -> {
                val contrat = Suppressions.transitionEnAttente?.first
                // With no pending transition, the question reports zero cancellable deletions.
                val annulables = if (contrat != null) Suppressions.annulablesSous(contrat) else 0
                poserQuestion(questionDeRefusDeTransition(annulables) {
                    val annulees = Suppressions.jugerLaTransition(Transitions.Jugement.REFUSEE)
                    dire(if (annulees > 0)
                        "$annulees suppression(s) annulée(s). Rien n'a été effacé — vous pouvez les redemander quand vous voulez."
                    else "Aucune suppression n'était en attente.")
                    rendre()
                })
            }
            cle == "voie:longue" -> arreter()
            cle == "voie:verdicts" -> {
                pompeDeVerdicts.suspendre()
                Chantiers.verdicts.interrompre()
                dire("arrêt du relevé demandé — il s'interrompt au lot suivant.")
                rendre()
            }
            cle == "file:unite" -> {
                val retirees = Suppressions.viderLaFile()
                // A deletion already handed to the system is not removed. The message says so when
                // one is in progress.
                dire(if (Suppressions.nomEnTraitement != null)
                    "$retirees suppression(s) retirée(s) de la file. Celle qui est déjà partie ira à son terme : elle a passé ses contrôles."
                else "$retirees suppression(s) retirée(s) de la file.")
                rendre()
            }
            geste == GesteDeTache.AUTORISER && cle.startsWith("geste:") -> {
                Suppressions.presenterMaintenant(cle)
                rendre()
            }
            else -> dire("Cette tâche ne peut pas être arrêtée d'ici.")
        }
    }

    /** Retire l'approbation, après confirmation ; les gestes en attente sont abandonnés. */
    override fun retirerApprobation() {
        poserQuestion(questionDeRetrait {
            val perdu = Suppressions.toutAbandonner()
            approbation.retirer()
            dire(("Approbation retirée. $perdu" + "Plus rien ne sera proposé à la suppression.").trim())
            rendre()
        })
    }

    override fun enregistrerReglages(api: String, cle: String) {
        // The number is taken before anything else, so any earlier pending check of the settings
        // becomes stale.
        val generation = gestesReseau.commencer()
        // On enregistre d'abord, sans dépendre du réseau.
        Reglages.ecrire(this, api, cle)
        // Les clients de l'ancienne adresse ne doivent pas servir.
        etatDuService.invaliderLesClients()
        val valeurs = Reglages.lire(this)
        // The settings are already written at this point. Only the check against the service is
        // skipped.
        if (!valeurs.completes) {
            dire("Adresse et clé sont toutes deux nécessaires."); return
        }
        // Puis on vérifie les réglages auprès du service.
        val api = clientApi(this, etatDuService)
        dire("vérification de ${valeurs.api}…")
        gesteCourt { enregistrerReglagesSuite(api, generation) }
    }

    // --- brancher les travaux sur le garde-fou ---------------------------

    override fun debut(total: Int, remplace: Boolean) {
        // remplace is true for a full survey. The lists are emptied so no earlier verdict remains
        // offered.
        if (remplace) statut.viderLesListes()
        rendre()
    }

    /** La politique telle que le relevé vient de la lire. */
    override fun politiqueLue(politique: JSONObject?) {
        if (politique != null) statut.politique = politique
    }

    override fun fin(echec: Throwable?, remplace: Boolean, empreintes: List<Media>) {
        if (echec != null) {
            if (remplace) {
                // Un relevé complet interrompu ne propose aucune suppression.
                dire("IMPOSSIBLE DE CONCLURE\n" + echec.message + "\nAucune suppression n'est proposée.")
                // The lists are emptied on failure too, so a half-finished full survey offers no
                // deletion.
                statut.viderLesListes()
            } else {
                // Un lot qui n'aboutit pas : ses empreintes repartent au prochain relevé.
                AVerifier.redeposer(empreintes)
                dire("un lot n'a pas abouti (${echec.message}) — il repart au prochain relevé, le reste est intact.")
            }
            rendre(); return
        }

        // Pruning happens only when aElaguer returns a set. Null leaves the verdicts as they are.
        val connus = aElaguer(
            enMagasin = Magasin.lire(this)?.medias,
            scanEnCours = Chantiers.longs.porte(TravailDeScan.NOM),
        )
        if (connus != null) Verdicts.elaguer(connus)

        // An end message is shown only when motDeFinDePasse returns one.
        val motDeFin = motDeFinDePasse(statut.etat().scan, AVerifier.combien)
        if (motDeFin != null) dire(motDeFin)
        rendre()
    }

    /**
     * Inscrit une campagne de suppression à l'ordonnancement et dit ce qu'il en est.
     */
    private fun inscrireUneCampagne(
        cle: String,
        libelle: String,
        medias: List<Media>,
        approuvee: EmpreinteApprouvee,
    ): Ordonnancement.Inscription {
        // An empty list registers nothing and shows no message. DejaPresente is returned so
        // callers treat it as not refused.
        if (medias.isEmpty()) return Ordonnancement.Inscription.DejaPresente
        installerLOrdonnancement()
        val inscription = Ordonnancement.inscrire(
            Ordonnancement.tacheDeCampagne(cle, libelle, medias.map { it.id }, approuvee.valeur)
        )
        when (inscription) {
            Ordonnancement.Inscription.Ajoutee ->
                // Ce qui retient le départ, s'il y a lieu.
                Ordonnancement.pourquoiCaNAvancePas().firstOrNull()?.let(::dire)
            Ordonnancement.Inscription.DejaPresente ->
                dire("cette suppression est déjà demandée.")
            is Ordonnancement.Inscription.Refusee ->
                dire("cette suppression n'a pas été enregistrée : ${inscription.raison}")
        }
        return inscription
    }

    /** Retrouve les médias d'une charge de campagne dans le scan local. */
    private fun mediasDe(charge: Map<String, String>): List<Media> {
        // The charge holds comma-separated ids. For example, "12, 7,x" gives {12, 7}. Ids that are
        // not in the local scan are dropped, and a missing scan gives an empty list.
        val ids = (charge["medias"] ?: "").split(',').mapNotNull { it.trim().toLongOrNull() }.toSet()
        if (ids.isEmpty()) return emptyList()
        val connus = Magasin.lire(this)?.medias.orEmpty()
        return connus.filter { it.id in ids }
    }

    /** Idempotent : l'ordonnancement n'est installé qu'une fois. */
    private var ordonnancementInstalle = false

    private fun installerLOrdonnancement() {
        // The flag is set before installing, so a call made during installation returns at once.
        // The flag belongs to the instance, so a recreated screen installs again.
        if (ordonnancementInstalle) return
        ordonnancementInstalle = true
        Ordonnancement.temoin = { dit -> Log.i(JOURNAL, "[file] $dit") }
        // Une suppression prête à partir devient une tâche unitaire.
        Suppressions.setQuandUneSuppressionPeutPartir { entree, contrat ->
            Ordonnancement.inscrire(
                Ordonnancement.tacheUnitaire(
                    entree.media.id, entree.libelleDuGeste,
                    contrat,
                    entree.geste,
                )
            ) == Ordonnancement.Inscription.Ajoutee
        }

        Ordonnancement.installer(
            dossier = filesDir,
            horloge = { SystemClock.elapsedRealtime() },
            lancerLong = { travail -> Chantiers.lancerLong(this, travail) == Depart.LANCE },
            fabriquer = { tache -> travailDe(tache) },
        )
    }

    /** Inscrit un relevé si des empreintes attendent et que rien ne l'interdit. */
    private fun pomperLesVerdicts() {
        if (!pompeDeVerdicts.permetUnDepart()) return
        if (!statut.reglagesComplets || AVerifier.combien == 0) return
        suivreLeChantier()
        Ordonnancement.inscrire(Ordonnancement.tacheDeReleve())
    }

    /**
     * Construit le travail d'une tâche au moment de son départ, d'après sa charge ;
     * null si elle n'a rien à faire.
     */
    private fun travailDe(tache: fr.dorranix.ordonnanceur.Tache): Travail? = when (tache.genre) {
        Genres.SCAN -> TravailDeScan(
            mediatheque = object : LectureDeLaMediatheque {
                override fun lister() = Mediatheque.lister(applicationContext)
                override fun condensats(media: Media) = Mediatheque.condensats(applicationContext, media)
            },
            inventaire = EcritureDeLInventaire { medias -> Magasin.ecrire(applicationContext, medias) },
        )
        Genres.UNITAIRE -> {
            val identifiant = tache.charge["media"]?.toLongOrNull()
            val contrat = tache.charge["contrat"].orEmpty()
            val media = if (identifiant != null)
                Magasin.lire(this)?.medias?.find { it.id == identifiant }
            else null
            // When the media is no longer in the scan or the contract is missing, nothing runs.
            // The media is handed back when its id could be parsed.
            if (media == null || contrat.isEmpty()) {
                if (identifiant != null) Suppressions.rendreLaMainSur(identifiant)
                null
            } else Suppressions.travailUnitaire(
                media, contrat, tache.charge["geste"].orEmpty(), tache.libelle,
            )
        }
        Genres.CAMPAGNE -> {
            val medias = mediasDe(tache.charge)
            val contrat = tache.charge["contrat"].orEmpty()
            // A campaign with no known media or no contract builds no work.
            if (medias.isEmpty() || contrat.isEmpty()) null else TravailDeCampagne(
                medias, EmpreinteApprouvee(contrat), LOT_DE_SUPPRESSION,
                RelectureMediatheque(applicationContext),
                ServeurApi(applicationContext),
                effaceur(),
                accordEnVigueur(),
                retraitDeLInventaire(),
                JOURNAL,
            )
        }
        // When the pump forbids a start, a survey task builds no work.
        Genres.RELEVE -> if (pompeDeVerdicts.permetUnDepart()) {
            if (tache.charge["complet"] == "oui") {
                // Relevé complet : toutes les empreintes non effacées du scan local.
                val localComplet = Magasin.lire(this)
                if (localComplet == null) null else {
                    val medias = localComplet.medias.filterNot { Effacees.contains(it.id) }
                    val fusionner = tache.charge["fusionner"] == "oui"
                    // A full survey without merging replaces the lists, which debut clears. A
                    // merging survey keeps them.
                    debut(medias.size, !fusionner)
                    if (!fusionner) dire("réinterrogation du serveur sur ${medias.size} empreinte(s)…")
                    releve.travailPour(medias, LOT_DE_RELEVE_COMPLET, fusionner = fusionner)
                }
            } else {
                // Relevé au tampon : un lot des empreintes en attente de vérification.
                val lot = AVerifier.prendre(200)
                if (lot.isEmpty()) null else {
                    debut(lot.size, false)
                    releve.travailPour(lot, 200, fusionner = true)
                }
            }
        } else null
        else -> null
    }

    /** Présente au système les suppressions qui attendent son autorisation. */
    private fun presenterCeQuiAttendLeSysteme() {
        // Presentation happens only while the screen is resumed and no confirmation is pending.
        // This is how at most one write request is open at a time.
        if (Suppressions.enCoursDeConfirmation) return
        if (!repris) return
        if (!Suppressions.bonMomentPourPresenter()) return
        etatDuService.siDisponible {
            val ordres = Suppressions.prendreCeQuiAttendLeSysteme()
            if (ordres.isEmpty()) return@siDisponible
            Suppressions.soumettreAuSysteme(ordres)
            val restant = Suppressions.restantDuGestePresente
            if (restant > 0) dire("${ordres.size} à confirmer — $restant autre(s) suivront.")
            // If the request cannot be built or launched, the orders are taken back from the
            // submitted set. Then they go back to the depot, the presented gesture is closed, and
            // further requests are suspended.
            runCatching {
                val demande = Effacement.demandeDEcriture(this, ordres.map { it.media })
                demandeDEcriture.launch(IntentSenderRequest.Builder(demande).build())
            }.onFailure { e ->
                // La demande n'a pas pu partir : les ordres retournent au dépôt.
                Log.e(JOURNAL, "demande au système refusée", e)
                val geste = Suppressions.gestePresente
                val libelleDuGeste = Suppressions.libelleDuGestePresente
                // This must come before rendreAuDepot so that the same orders are not both
                // submitted and back in the depot.
                Suppressions.reprendreLesSoumises()
                Suppressions.rendreAuDepot(ordres, geste, libelleDuGeste)
                Suppressions.terminerLeGestePresente()
                Suppressions.suspendreLaDemande()
                dire("Le système a refusé la demande de suppression (${e.javaClass.simpleName}). Rien n'a été effacé.")
            }
        }
    }

    /**
     * Constate la réponse du système à la demande d'écriture : refusée, le geste
     * est annulé ; accordée, les fichiers repartent en revérification avant effacement.
     */
    private fun constaterCeQueLeSystemeAFait(accordee: Boolean) {
        val attendues = Suppressions.reprendreLesSoumises()
        // With nothing awaited, there is no answer to act on. The queue is only moved on.
        if (attendues.isEmpty()) { Suppressions.depiler(); rendre(); return }
        if (!accordee) {
            val annulees = Suppressions.annulerLeGestePresente(attendues)
            dire("Autorisation refusée : $annulees fichier(s) n'ont pas été effacés, et cette suppression est annulée. "
                    + "Rien n'a été supprimé — le bouton de leur ligne les repropose.")
            rendre(); return
        }
        val geste = Suppressions.gestePresente
        val libelleDuGeste = Suppressions.libelleDuGestePresente
        Suppressions.noterAutorises(attendues.map { it.media.id }.toSet())

        // Sans approbation en vigueur, rien n'est effacé.
        val approuvee = approbation.empreinteApprouvee()
        if (approuvee.estVide) {
            Suppressions.annulerLeGestePresente(attendues); dire("La politique n'est plus approuvée : rien n'a été effacé.")
            rendre(); return
        }
        dire("droit d'écriture obtenu — revérification de ${attendues.size} fichier(s) avant effacement…")
        // Ajoutee and DejaPresente both close the presented gesture. A refused registration also
        // suspends the request, so the same orders are not shown again right away.
        when (lancerLaReverification(attendues, geste, libelleDuGeste, approuvee)) {
            Ordonnancement.Inscription.Ajoutee, Ordonnancement.Inscription.DejaPresente ->
                Suppressions.terminerLeGestePresente()
            is Ordonnancement.Inscription.Refusee -> {
                // Refusée : les ordres retournent au dépôt et la demande est suspendue.
                Suppressions.rendreAuDepot(attendues, geste, libelleDuGeste)
                Suppressions.terminerLeGestePresente()
                Suppressions.suspendreLaDemande()
            }
        }
        rendre()
    }

    /** Inscrit la revérification des fichiers autorisés, comme une campagne. */
    private fun lancerLaReverification(
        ordres: List<OrdreDEffacement>,
        geste: String?,
        libelle: String?,
        approuvee: EmpreinteApprouvee,
    ): Ordonnancement.Inscription {
        // No orders means no campaign and no message. DejaPresente lets the caller close the
        // gesture.
        if (ordres.isEmpty()) return Ordonnancement.Inscription.DejaPresente
        return inscrireUneCampagne(
            geste ?: "reverification",
            libelle ?: "Revérification avant effacement",
            ordres.map { it.media },
            approuvee,
        )
    }

    private fun suivreLeChantier() {
        // All three observers are set again on each call. Their callbacks come from worker
        // threads, so they are moved to the UI thread.
        Chantiers.longs.observateur = { _, fini ->
            runOnUiThread {
                // finVue moves forward before finDeTravailLong runs, so the next onResume does not
                // handle the same end a second time.
                if (fini) { finVue = Chantiers.longs.finA; finDeTravailLong(); rendre() }
                else armerLeRenduDAvancement()
            }
        }
        Chantiers.verdicts.observateur = { _, fini ->
            runOnUiThread {
                if (fini) { finDesVerdicts = Chantiers.verdicts.finA; rendre() }
                else armerLeRenduDAvancement()
            }
        }
        // La voie courte : son message est affiché, puis l'écran est redessiné.
        Chantiers.unite.observateur = { texte, _ -> runOnUiThread { dire(texte); rendre() } }
    }

    /** Tire les conséquences de la fin d'un travail long. */
    private fun finDeTravailLong() {
        val longs = Chantiers.longs
        // What happens after a long job depends on its name, its end state and the name "scan
        // local". The schedule is turned afterwards in every case.
        when (apresUnTravailLong(longs.nomTermine, longs.etatTermine, TravailDeScan.NOM)) {
            ApresUnTravailLong.RIEN -> {}
            ApresUnTravailLong.VIDER_LE_TAMPON -> AVerifier.vider()
            ApresUnTravailLong.COMPLETER -> completerLesVerdicts()
        }
        Ordonnancement.tourner()
    }

    /**
     * Met en attente de vérification les empreintes du scan local ni effacées
     * ni déjà couvertes depuis le début du dernier travail long.
     */
    private fun completerLesVerdicts() {
        val local = Magasin.lire(this) ?: return
        // Fingerprints already covered since the start of the last long job, or already erased,
        // are not queued again. For example, with 500 in store, 120 covered and 30 erased, 350 are
        // queued.
        val couvertes = Verdicts.couvertsDepuis(Chantiers.longs.debutA)
        val exigees = local.medias.size
        val aFaire = aFaireVerifier(local.medias, Effacees.tous(), couvertes)
        Log.i(JOURNAL, "complément : $exigees en magasin, ${exigees - aFaire.size} déjà couverte(s) ou effacée(s), ${aFaire.size} à soumettre")

        AVerifier.deposer(aFaire)
    }

    private fun demanderNotification() {
        if (Build.VERSION.SDK_INT < 33) return
        // Below API 33 there is nothing to ask. Above, the request is made only while the
        // permission is missing.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            demandeDeNotification.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onStart() {
        super.onStart()
        // Sonde la disponibilité du service, au rythme de la cadence, puis redessine.
        gesteCourt {
            // prendre returns null when the cadence does not allow a probe yet. The slot is handed
            // back in finally, even if the call throws. runCatching swallows any failure, and the
            // screen is redrawn either way.
            val prise = cadenceDeSonde.prendre(SystemClock.elapsedRealtime()) ?: return@gesteCourt
            try { runCatching { clientApi(this, etatDuService).disponible() } }
            finally { cadenceDeSonde.rendre(prise) }
            surLeFilPrincipal { rendre() }
        }
    }

    override fun onResume() {
        super.onResume()
        repris = true
        suivreLeChantier()
        // These hooks are set only while resumed and cleared in onPause. Surveys then run only
        // while the screen is in front.
        AVerifier.quandIlYEnA = { runOnUiThread { pomperLesVerdicts() } }
        // Après chaque lot, un autre relevé part s'il reste des empreintes.
        Chantiers.verdicts.apresChaqueTravail = {
            runOnUiThread { if (repris) pomperLesVerdicts() }
        }
        Verdicts.quandLesVerdictsChangent = { runOnUiThread { armerLaReprojection() } }

        installerLOrdonnancement()

        if (AVerifier.combien > 0) pomperLesVerdicts()
        Ordonnancement.tourner()
        // Erased items are removed before the verdicts are projected, so they do not reappear.
        statut.oublier(Effacees.tous())
        statut.projeterLesVerdicts()
        Suppressions.depiler()
        // Un travail long fini pendant l'absence de l'écran.
        if (Chantiers.longs.finA > finVue) {
            finVue = Chantiers.longs.finA
            dire(Chantiers.longs.avancement)
            finDeTravailLong()
        }
        // Une confirmation du système restée sans réponse vaut refus.
        if (Suppressions.enCoursDeConfirmation && !isInMultiWindowMode) constaterCeQueLeSystemeAFait(accordee = false)
        // A survey that ended while away is only marked as handled. No end message is shown for
        // it.
        if (Chantiers.verdicts.finA > finDesVerdicts) finDesVerdicts = Chantiers.verdicts.finA

        rendre()
    }

    /** Un changement de configuration ne recrée pas l'activité : on redessine. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        rendre()
    }

    override fun onPause() {
        super.onPause()
        // repris is cleared first, so nothing queued after this point presents a write request.
        repris = false
        AVerifier.quandIlYEnA = null
        Chantiers.verdicts.apresChaqueTravail = null
        Verdicts.quandLesVerdictsChangent = null
        // Pending renders are dropped, because the hooks that arm them are now detached.
        filDInterface.removeCallbacks(reprojeterLesVerdicts)
        filDInterface.removeCallbacks(rendreLAvancement)
        // Les observateurs sont détachés tant que l'écran n'est pas au premier plan.
        Chantiers.verdicts.observateur = null
        Chantiers.longs.observateur = null
        Chantiers.unite.observateur = null
    }

    /** Interroge le serveur sur des médias fraîchement relus. */
    private class ServeurApi(private val contexte: Context) : AvisDuServeur {
        override fun interroger(fraiches: List<Media>): JSONObject =
            clientApi(contexte, etatDuService).interrogerLesMedias(fraiches)
    }

    /** Relit un média dans la médiathèque et recalcule ses condensats. */
    private class RelectureMediatheque(private val contexte: Context) : RelectureLocale {
        /**
         * The condensates are emptied before they are computed again, so the reread media carries
         * none of the old values.
         */
        override fun relire(media: Media): Media? = Mediatheque.condensats(contexte, media.copy(condensats = emptyMap()))
    }

    /** Le serveur des verdicts, par l'API. */
    private class ServeurDesVerdictsApi(private val api: Api) : ServeurDesVerdicts {
        override fun politique(): JSONObject = api.politique()

        override fun interroger(lot: List<Media>): JSONObject = api.interrogerLesMedias(lot)
    }

    private companion object {
        const val JOURNAL = "safedelete"
        // Taille des lots d'un relevé complet.
        const val LOT_DE_RELEVE_COMPLET = 2000
        // Taille des lots d'une campagne de suppression.
        const val LOT_DE_SUPPRESSION = 200

        /**
         * The service state lives in the companion. It is shared across instances and reachable
         * from the nested classes, which have no screen.
         */
        val etatDuService = EtatDuService()

        /** Le rythme des sondes de disponibilité. */
        val cadenceDeSonde = Cadence()

        /**
         * The pump lives in the companion, so a suspend survives the screen being recreated.
         */
        val pompeDeVerdicts = PompeDeVerdicts()

        /**
         * These live in the companion, so the handled ends are shared by every instance of the
         * screen in the process. They are null until the first read of finVue or finDesVerdicts
         * fills them.
         */
        @Volatile var finLongueTraitee: Long? = null
        @Volatile var finDesVerdictsTraitee: Long? = null
    }
}
