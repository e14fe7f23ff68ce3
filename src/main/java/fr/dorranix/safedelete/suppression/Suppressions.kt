package fr.dorranix.safedelete.suppression

import android.util.Log
import fr.dorranix.api.texte
import fr.dorranix.safedelete.contrat.Transitions
import fr.dorranix.safedelete.geste.EtatDeGeste
import fr.dorranix.safedelete.geste.etatDeGeste
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.politique.EmpreinteApprouvee
import fr.dorranix.safedelete.travaux.Besoin
import fr.dorranix.safedelete.travaux.Besoins
import fr.dorranix.safedelete.travaux.Chantiers
import fr.dorranix.safedelete.travaux.FinDuCorps
import fr.dorranix.safedelete.travaux.Rapporteur
import fr.dorranix.safedelete.travaux.Travail
import fr.dorranix.safedelete.verrous.Verrous
import fr.dorranix.verrous.Pris
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Les suppressions demandées : la [FileDeGestes] des suppressions à l'unité, le dépôt des ordres
 * qui attendent l'accord du système, la fenêtre présentée au système ([CycleDeFenetre]), et le
 * carnet qui garde les gestes d'un démarrage à l'autre.
 *
 * La file est gardée par [Verrous.FILE_DE_SUPPRESSION], le dépôt et la fenêtre par
 * [Verrous.ATTENTES_SYSTEME], le carnet par [Verrous.CARNET_DES_GESTES].
 */
object Suppressions {

    /** Un geste rangé au carnet avant une fermeture : sa clé, son libellé, ses médias. */
    class GesteRange(val cle: String, val libelle: String, val ids: List<Long>)

    /** Les ordres d'un geste qui attendent l'autorisation du système. */
    class Attente(val cle: String, val libelle: String, val ordres: List<OrdreDEffacement>)

    /** Ce dont une suppression à l'unité a besoin pour relire, revalider, effacer et publier. */
    private class Outils(
        val relecture: RelectureLocale,
        val serveur: AvisDuServeur,
        val effaceur: Effaceur,
        val vigueur: AccordEnVigueur,
        val apresEffacement: RetraitDeLInventaire,
    )

    /** Les ordres déposés d'un geste. */
    private class Depose(val libelle: String, val ordres: MutableList<OrdreDEffacement>)

    private const val CARNET = "gestes.json"
    private const val JOURNAL = "safedelete"

    /** Le plus grand nombre d'ordres présentés au système en une seule demande. */
    private const val PAR_DEMANDE = 100

    // ── la file, sous FILE_DE_SUPPRESSION ──

    private val file = FileDeGestes()

    /** Les outils de la dernière demande ; une tâche unitaire relue après un redémarrage s'en sert. */
    private var outils: Outils? = null

    @Volatile
    private var quandUneSuppressionPeutPartir: ((Enfile, String) -> Boolean)? = null

    /** La transition de contrat (ancien, nouveau) qui retient la file, en attente de jugement. */
    @Volatile
    var transitionEnAttente: Pair<String, String>? = null
        private set

    // ── le dépôt et la fenêtre, sous ATTENTES_SYSTEME ──

    private val depot = LinkedHashMap<String, Depose>()
    private var fenetre: EtatDeFenetre? = null
    private var soumises: List<OrdreDEffacement> = emptyList()
    private var designe: String? = null
    private var suspendu = false
    private val autorises = HashSet<Long>()
    private val impossibles = LinkedHashSet<Long>()

    @Volatile
    var gestePresente: String? = null
        private set

    @Volatile
    var libelleDuGestePresente: String? = null
        private set

    // ── le carnet, sous CARNET_DES_GESTES ──

    @Volatile
    private var carnet: File? = null

    private inline fun <T> dansLaFile(bloc: () -> T): T = Pris.sous(Verrous.FILE_DE_SUPPRESSION) { bloc() }

    private inline fun <T> dansLeDepot(bloc: () -> T): T = Pris.sous(Verrous.ATTENTES_SYSTEME) { bloc() }

    // ── le carnet des gestes ──

    /** Retient le carnet de [dossier] et rend les gestes qui y étaient rangés. */
    fun ouvrirLeCarnetDesGestes(dossier: File): List<GesteRange> {
        val fichier = File(dossier, CARNET)
        return Pris.sous(Verrous.CARNET_DES_GESTES) {
            carnet = fichier
            // With no notebook yet, nothing is pending; the first change writes it.
            if (!fichier.exists()) return@sous emptyList()
            try {
                val gestes = JSONObject(fichier.readText()).optJSONArray("gestes") ?: JSONArray()
                (0 until gestes.length()).mapNotNull { gestes.optJSONObject(it) }.map { geste ->
                    val ids = geste.optJSONArray("ids") ?: JSONArray()
                    GesteRange(geste.texte("cle"), geste.texte("libelle"), (0 until ids.length()).map(ids::getLong))
                }
            } catch (e: Exception) {
                Log.e(JOURNAL, "carnet des gestes illisible", e)
                emptyList()
            }
        }
    }

    /** Remet chaque média des gestes rangés par [remettre] ; rend le nombre remis. */
    fun reprendreLesGestes(rangees: List<GesteRange>, remettre: (GesteRange, Long) -> Boolean): Int {
        // A media already queued or waiting for the system is not taken twice.
        val connus = enAttente + attendentLeSysteme
        return rangees.sumOf { geste -> geste.ids.count { id -> id !in connus && remettre(geste, id) } }
    }

    /** Réécrit le carnet d'après la file, le dépôt et la fenêtre : `.neuf`, puis renommage. */
    private fun ranger() {
        Pris.sous(Verrous.CARNET_DES_GESTES) {
            val fichier = carnet ?: return@sous
            val gestes = LinkedHashMap<String, Pair<String, MutableSet<Long>>>()
            fun noter(cle: String, libelle: String, ids: List<Long>) {
                gestes.getOrPut(cle) { libelle to LinkedHashSet() }.second += ids
            }
            dansLaFile { file.parGeste() }.forEach { (cle, geste) -> noter(cle, geste.first, geste.second) }
            attentes().forEach { noter(it.cle, it.libelle, it.ordres.map { ordre -> ordre.media.id }) }
            val texte = JSONObject().put("gestes", JSONArray().apply {
                gestes.forEach { (cle, geste) ->
                    put(JSONObject().put("cle", cle).put("libelle", geste.first).put("ids", JSONArray(geste.second.toList())))
                }
            }).toString()
            runCatching {
                val neuf = File(fichier.parentFile, "$CARNET.neuf")
                FileOutputStream(neuf).use {
                    it.write(texte.toByteArray())
                    it.flush()
                    it.fd.sync()
                }
                if (!neuf.renameTo(fichier)) {
                    neuf.delete()
                    throw IOException("renommage du carnet des gestes refusé")
                }
            }.onFailure { Log.e(JOURNAL, "carnet des gestes non écrit", it) }
        }
    }

    // ── la file des suppressions à l'unité ──

    /**
     * Met [media] en file sous l'approbation [approbation], dans le geste [geste]. Faux s'il y
     * est déjà.
     */
    fun mettreEnFile(
        media: Media,
        approbation: EmpreinteApprouvee,
        relecture: RelectureLocale,
        serveur: AvisDuServeur,
        effaceur: Effaceur,
        vigueur: AccordEnVigueur,
        apresEffacement: RetraitDeLInventaire,
        geste: String = "geste:${media.id}",
        libelleDuGeste: String = "Suppression de ${media.nom}",
    ): Boolean {
        val enfilee = dansLaFile {
            outils = Outils(relecture, serveur, effaceur, vigueur, apresEffacement)
            file.enfiler(Enfile(media, approbation, geste, libelleDuGeste))
        }
        if (!enfilee) return false
        ranger()
        depiler()
        return true
    }

    /** Ce qui fait partir une suppression : vrai si sa tâche unitaire est inscrite. */
    fun setQuandUneSuppressionPeutPartir(rappel: (Enfile, String) -> Boolean) {
        quandUneSuppressionPeutPartir = rappel
        // The pump: each job that ends on the unit lane lets the next deletion leave.
        Chantiers.unite.apresChaqueTravail = { depiler() }
    }

    /**
     * Fait partir la prochaine suppression en attente. Sous le contrat approuvé elle part ; sous
     * un autre, le jugement déjà rendu sur la transition décide, sinon la transition attend
     * l'utilisateur. Sans contrat approuvé, rien ne part.
     */
    fun depiler() {
        val partir = quandUneSuppressionPeutPartir ?: return
        var annulees = 0
        val depart = dansLaFile {
            transitionEnAttente = null
            val approuve = outils?.vigueur?.empreinteApprouvee()?.valeur.orEmpty()
            var prise: Enfile? = null
            while (approuve.isNotBlank()) {
                val contrat = file.prochaineAPartir()?.empreinteApprouvee?.valeur ?: break
                // A transition to the same contract is always accepted.
                when (Transitions.jugement(contrat, approuve)) {
                    Transitions.Jugement.ACCEPTEE -> { prise = file.prendreSiJugee(contrat); break }
                    Transitions.Jugement.REFUSEE -> annulees += file.retirerLiees(contrat)
                    null -> { transitionEnAttente = contrat to approuve; break }
                }
            }
            prise?.let { it to approuve }
        }
        if (annulees > 0) ranger()
        val (entree, contrat) = depart ?: return
        // Refused by the lane: the entry waits again for the next turn.
        if (!partir(entree, contrat)) dansLaFile { file.departRefuse(entree.media.id) }
    }

    /** Juge la transition en attente ; rend le nombre de suppressions annulées par un refus. */
    fun jugerLaTransition(jugement: Transitions.Jugement): Int {
        val (avant, apres) = transitionEnAttente ?: return 0
        Transitions.juger(avant, apres, jugement)
        val annulees = dansLaFile {
            transitionEnAttente = null
            if (jugement == Transitions.Jugement.REFUSEE) file.retirerLiees(avant) else 0
        }
        if (annulees > 0) ranger()
        depiler()
        return annulees
    }

    /**
     * Le travail de la tâche unitaire de [media] : revalidation, effacement sous [contrat], puis
     * la file lâche le média. Null si aucune demande n'a encore donné de quoi le faire.
     */
    fun travailUnitaire(media: Media, contrat: String, geste: String, libelle: String): Travail? {
        val outils = dansLaFile { outils } ?: run {
            rendreLaMainSur(media.id)
            return null
        }
        return object : Travail {
            override val nom = libelle
            override val besoin: Besoin = Besoins.UNITAIRE

            override fun executer(rapporteur: Rapporteur): FinDuCorps {
                try {
                    val bilan = revalider(listOf(media), outils.relecture, outils.serveur, JOURNAL)
                    rapporteur.dire(
                        when (val issue = Effacement.effacer(media, bilan, EmpreinteApprouvee(contrat), outils.effaceur)) {
                            is Issue.Effacee -> {
                                outils.apresEffacement.retirer(setOf(media.id))
                                "${media.nom} supprimé, après ses deux contrôles."
                            }
                            is Issue.Conservee -> issue.motif
                            is Issue.ConfirmationRequise -> {
                                confierAuSysteme(geste, libelle, listOf(issue.ordre), outils.vigueur.empreinteApprouvee())
                                "${media.nom} revérifié — le système confirme la suppression."
                            }
                        },
                    )
                } finally {
                    rendreLaMainSur(media.id)
                }
                return FinDuCorps.ABOUTI
            }
        }
    }

    /**
     * La file lâche [id] : son vol se termine ; une attente dont la tâche, relue du disque, a
     * déjà fait le travail, est retirée.
     */
    fun rendreLaMainSur(id: Long) {
        if (dansLaFile { file.terminer(id) || file.retirer(id) }) ranger()
    }

    /** Les médias en file, celui en vol compris. */
    val enAttente: Set<Long> get() = dansLaFile { file.identifiants() }

    /** Le média dont la suppression est en vol. */
    val enTraitement: Long? get() = dansLaFile { file.enVol }

    val nomEnTraitement: String? get() = dansLaFile { file.enVol?.let(file::nomDe) }

    fun nomsEnAttente(max: Int): List<String> = dansLaFile { file.nomsEnAttente(max) }

    fun annulerUneSuppression(id: Long): FileDeGestes.Renoncement =
        dansLaFile { file.renoncer(id) }.also { if (it == FileDeGestes.Renoncement.RETIREE) ranger() }

    /** Annule tout ce qui attend dans la file ; rend le nombre annulé. */
    fun viderLaFile(): Int = dansLaFile { file.vider() }.also { if (it > 0) ranger() }

    fun liesA(contrat: String): Int = dansLaFile { file.liees(contrat) }

    fun annulablesSous(contrat: String): Int = dansLaFile { file.annulables(contrat) }

    // ── le dépôt des ordres qui attendent le système ──

    /**
     * Dépose les [ordres] du geste pour l'autorisation du système. Sans approbation en vigueur,
     * rien n'est confié ; un média déjà autorisé que le système réclame encore est hors
     * d'atteinte.
     */
    fun confierAuSysteme(geste: String, libelle: String, ordres: List<OrdreDEffacement>, approbation: EmpreinteApprouvee?) {
        if (ordres.isEmpty() || approbation == null || approbation.estVide) return
        dansLeDepot {
            val deja = idsDuDepot()
            ordres.filter { it.media.id !in deja }.forEach { ordre ->
                if (ordre.media.id in autorises) impossibles += ordre.media.id
                else depot.getOrPut(geste) { Depose(libelle, mutableListOf()) }.ordres += ordre
            }
        }
        ranger()
    }

    private fun idsDuDepot(): Set<Long> =
        (depot.values.flatMap { it.ordres } + soumises).mapTo(HashSet()) { it.media.id }

    /** Les gestes qui attendent le système, le geste présenté compris. */
    fun attentes(): List<Attente> = dansLeDepot {
        val cles = LinkedHashSet(depot.keys).apply { gestePresente?.let(::add) }
        cles.map { cle ->
            val presente = if (cle == gestePresente) soumises else emptyList()
            Attente(cle, depot[cle]?.libelle ?: libelleDuGestePresente.orEmpty(), presente + depot[cle]?.ordres.orEmpty())
        }
    }

    /** L'état du geste [cle] ; null s'il n'attend pas le système. */
    fun etatDuGeste(cle: String): EtatDeGeste? = dansLeDepot {
        if (cle in depot || cle == gestePresente) etatSousVerrou(cle) else null
    }

    private fun etatSousVerrou(cle: String): EtatDeGeste = etatDeGeste(
        presente = cle == gestePresente,
        designe = cle == designe,
        suspendu = suspendu,
        campagneEnCours = Chantiers.longs.porte(TravailDeCampagne.NOM),
        ordres = depot[cle]?.ordres?.size ?: 0,
        parDemande = PAR_DEMANDE,
    )

    /** Les médias qui attendent l'autorisation du système, présentés ou non. */
    val attendentLeSysteme: Set<Long> get() = dansLeDepot { idsDuDepot() }

    /** Les médias autorisés que l'effacement n'atteint toujours pas. */
    val horsDAtteinte: Set<Long> get() = dansLeDepot { impossibles.toSet() }

    val nombreImpossibles: Int get() = dansLeDepot { impossibles.size }

    /** Abandonne tout ce qui attend le système ; dit ce qui l'a été, ou rien. */
    fun toutAbandonner(): String {
        val abandonnes = dansLeDepot {
            depot.values.sumOf { it.ordres.size }.also { depot.clear(); apresRetrait() }
        }
        if (abandonnes == 0) return ""
        ranger()
        return "$abandonnes fichier(s) en attente d'autorisation abandonné(s) : rien n'a été effacé. "
    }

    /** Abandonne le geste [cle], au dépôt comme en file ; rend le nombre de fichiers abandonnés. */
    fun abandonnerLeGeste(cle: String): Int {
        val duDepot = dansLeDepot { (depot.remove(cle)?.ordres?.size ?: 0).also { apresRetrait() } }
        val deLaFile = dansLaFile { file.parGeste()[cle]?.second.orEmpty().count(file::retirer) }
        if (duDepot + deLaFile > 0) ranger()
        return duDepot + deLaFile
    }

    /** « Autoriser maintenant » : le geste passe outre le groupement et la suspension. */
    fun presenterMaintenant(cle: String) {
        dansLeDepot { if (cle in depot) designe = cle }
    }

    fun noterAutorises(ids: Set<Long>) {
        dansLeDepot { autorises += ids }
    }

    fun oublierLesAutorisations() {
        dansLeDepot {
            autorises.clear()
            impossibles.clear()
        }
    }

    /** Sans dépôt, plus rien n'est suspendu ; un geste désigné qui n'y est plus ne l'est plus. */
    private fun apresRetrait() {
        if (depot.isEmpty()) suspendu = false
        if (designe !in depot) designe = null
    }

    // ── la fenêtre présentée au système ──

    /** Vrai quand des ordres sont chez le système, sa réponse pas encore reçue. */
    val enCoursDeConfirmation: Boolean get() = dansLeDepot { fenetre == EtatDeFenetre.OUVERTE }

    fun bonMomentPourPresenter(): Boolean = dansLeDepot { prochainAPresenter() != null }

    /** Le geste désigné s'il attend, sinon le premier qui attend le système. */
    private fun prochainAPresenter(): String? =
        designe?.takeIf { it in depot }
            ?: depot.keys.firstOrNull { etatSousVerrou(it) == EtatDeGeste.ATTEND_LE_SYSTEME }

    /**
     * Prend au dépôt les ordres de la prochaine demande, au plus [PAR_DEMANDE] d'un même geste,
     * et ouvre pour eux une fenêtre ; vide s'il n'y a rien à présenter.
     */
    fun prendreCeQuiAttendLeSysteme(): List<OrdreDEffacement> = dansLeDepot {
        if (enCoursDeConfirmation) return@dansLeDepot emptyList()
        val cle = prochainAPresenter() ?: return@dansLeDepot emptyList()
        val depose = depot.getValue(cle)
        val pris = depose.ordres.take(PAR_DEMANDE)
        depose.ordres.subList(0, pris.size).clear()
        if (depose.ordres.isEmpty()) depot.remove(cle)
        // A window still chosen is closed: this take replaces it.
        fenetre?.let { CycleDeFenetre.avancer(it, EvenementDeFenetre.FERMETURE) }
        fenetre = CycleDeFenetre.DEPART
        gestePresente = cle
        libelleDuGestePresente = depose.libelle
        pris
    }

    fun soumettreAuSysteme(ordres: List<OrdreDEffacement>) {
        dansLeDepot {
            CycleDeFenetre.avancer(fenetre ?: return@dansLeDepot, EvenementDeFenetre.SOUMISSION)?.let {
                fenetre = it
                soumises = ordres.toList()
            }
        }
    }

    /** Ce qui reste au dépôt du geste présenté. */
    val restantDuGestePresente: Int
        get() = dansLeDepot { gestePresente?.let { depot[it]?.ordres?.size } ?: 0 }

    /** Reprend en main les ordres soumis au système ; vide si rien ne l'était. */
    fun reprendreLesSoumises(): List<OrdreDEffacement> = dansLeDepot {
        val vers = fenetre?.let { CycleDeFenetre.avancer(it, EvenementDeFenetre.REPRISE) }
            ?: return@dansLeDepot emptyList()
        fenetre = vers
        soumises.also { soumises = emptyList() }
    }

    /** Remet des ordres au dépôt, en tête de leur geste. */
    fun rendreAuDepot(ordres: List<OrdreDEffacement>, geste: String?, libelle: String?) {
        if (ordres.isEmpty()) return
        dansLeDepot {
            depot.getOrPut(geste ?: "geste:systeme") { Depose(libelle ?: "Suppression", mutableListOf()) }
                .ordres.addAll(0, ordres)
        }
        ranger()
    }

    /** Referme la fenêtre du geste présenté. */
    fun terminerLeGestePresente() {
        dansLeDepot {
            val fermee = fenetre?.let { CycleDeFenetre.avancer(it, EvenementDeFenetre.FERMETURE) }
                ?: return@dansLeDepot
            fenetre = fermee
            gestePresente = null
            libelleDuGestePresente = null
            apresRetrait()
        }
        ranger()
    }

    /** Le système n'a pas pu ouvrir sa fenêtre : plus de demande d'elle-même. */
    fun suspendreLaDemande() {
        dansLeDepot {
            suspendu = true
            designe = null
        }
    }

    /** Le système a refusé : le geste présenté est annulé ; rend le nombre de fichiers épargnés. */
    fun annulerLeGestePresente(ordres: List<OrdreDEffacement>): Int {
        val annulees = dansLeDepot {
            ordres.size + (gestePresente?.let { depot.remove(it) }?.ordres?.size ?: 0)
        }
        terminerLeGestePresente()
        return annulees
    }
}
