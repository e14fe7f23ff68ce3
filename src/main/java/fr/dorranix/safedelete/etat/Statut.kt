package fr.dorranix.safedelete.etat

import fr.dorranix.safedelete.constantes.DefautsDePolitique
import fr.dorranix.safedelete.contrat.Contrats
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.politique.Politique
import fr.dorranix.safedelete.verdicts.AVerifier
import fr.dorranix.safedelete.verdicts.EtatDeSource
import fr.dorranix.safedelete.verdicts.Verdicts
import fr.dorranix.safedelete.verdicts.ranger
import fr.dorranix.safedelete.verdicts.scansDebutLePlusAncien
import fr.dorranix.safedelete.verdicts.signaleUneDisparition

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONObject

/**
 * L'état de l'application, lu par l'interface.
 *
 * La destination, le filtre, le tri et la sélection sont gardés sur le compagnon : ils survivent
 * à la recréation de cet objet.
 */
class Statut {

    /**
     * The value lives on the companion, so every instance of Statut reads and writes the same
     * screen.
     */
    var destination: Destination
        get() = derniereDestination
        set(valeur) {
            derniereDestination = valeur
        }

    var filtre: Filtre
        get() = dernierFiltre
        set(valeur) {
            dernierFiltre = valeur
            // Another filter shows other files, so the cached list and the ticked ids are both
            // dropped.
            projection = null
            selection = null
        }

    var tri: Tri
        get() = dernierTri
        set(valeur) {
            dernierTri = valeur
            // Sorting keeps the same files, so the selection survives and only the cached order is
            // dropped.
            projection = null
        }

    /** Les ids cochés pour suppression. */
    var selection: Set<Long>?
        get() = derniereSelection
        set(valeur) {
            derniereSelection = valeur
        }

    private var projection: List<Pair<Media, String>>? = null

    /**
     * Les fichiers du filtre actif, triés.
     *
     * La liste n'est recalculée qu'après un changement de filtre, de tri ou des listes.
     */
    fun fichiersDuFiltre(): List<Pair<Media, String>> =
        projection ?: projeter().also { projection = it }

    private fun projeter(): List<Pair<Media, String>> {
        val brut: List<Pair<Media, String>> = when (filtre) {
            // Deletable files carry no reason, so they get an empty one and every filter yields
            // the same shape.
            Filtre.SUPPRIMABLES -> supprimables.map { it to "" }
            Filtre.NON_SAUVEGARDEES -> manquants
            Filtre.DISPARUES -> disparues
            Filtre.INDECISES -> indecises
        }
        return when (tri) {
            Tri.PLUS_GROS -> brut.sortedByDescending { it.first.taille }
            Tri.PLUS_RECENTS -> brut.sortedByDescending { it.first.ajouteeLe }
            Tri.PLUS_ANCIENS -> brut.sortedBy { it.first.ajouteeLe }
        }
    }

    fun combienDans(f: Filtre): Int = when (f) {
        Filtre.SUPPRIMABLES -> supprimables.size
        Filtre.NON_SAUVEGARDEES -> manquants.size
        Filtre.DISPARUES -> disparues.size
        Filtre.INDECISES -> indecises.size
    }

    // ── les listes, rangées depuis les verdicts ──

    var supprimables: List<Media> = emptyList()
        private set
    var manquants: List<Pair<Media, String>> = emptyList()
        private set
    var disparues: List<Pair<Media, String>> = emptyList()
        private set
    var indecises: List<Pair<Media, String>> = emptyList()
        private set

    var reponse: JSONObject?
        get() = Verdicts.reponse
        set(valeur) {
            Verdicts.reponse = valeur
        }

    var politique: JSONObject?
        get() = Verdicts.politique
        set(valeur) {
            Contrats.retenir(valeur)
            Verdicts.politique = valeur
        }

    fun etatsDe(media: Long): List<EtatDeSource>? = Verdicts.etatsDe(media)

    /** L'heure du plus ancien verdict, vide s'il n'y en a pas. */
    val passeLe: String
        get() = Verdicts.plusAncien()?.let {
            // Shows the time of day only, in the device's zone, with no date.
            HORLOGE.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(it))
        } ?: ""

    /** L'âge du plus ancien verdict, en secondes ; null s'il n'y en a pas. */
    val ageVerdicts: Long?
        get() = Verdicts.plusAncien()?.let { (System.currentTimeMillis() - it) / 1000 }

    // ── ce qui se passe maintenant ──

    var voieLongue: VoieLongue = VoieLongue.LIBRE
    var releveEnCours: Boolean = false

    val tache: Tache
        get() = when {
            // A running campaign takes precedence over a verdict fetch in progress.
            voieLongue == VoieLongue.CAMPAGNE -> Tache.CAMPAGNE
            releveEnCours -> Tache.VERDICTS
            else -> Tache.AUCUNE
        }

    val quelqueChoseTravaille: Boolean
        get() = voieLongue != VoieLongue.LIBRE || releveEnCours

    val verdictsFaits: Int get() = Verdicts.combien

    /** Pendant le scan, le total n'est pas encore connu. */
    val verdictsTotal: Int
        get() = if (voieLongue == VoieLongue.SCAN) 0 else empreintesEnMagasin

    /**
     * All four must hold: nothing left to check, no scan, no fetch, and the verdicts cover exactly
     * the submittable fingerprints.
     */
    val listesCompletes: Boolean
        get() = AVerifier.combien == 0 &&
                voieLongue != VoieLongue.SCAN &&
                !releveEnCours &&
                Verdicts.couvreExactement(empreintesSoumissibles)

    var fileDAttente: Set<Long> = emptySet()
    var attendentLeSysteme: Set<Long> = emptySet()
    var horsDAtteinte: Set<Long> = emptySet()
    var enTraitement: Long? = null
    var avancementScan: String = ""

    // ── réglages et autorisations ──

    var reglagesComplets: Boolean = false
    var accesMedias: Boolean = false
    var localisationLisible: Boolean = true
    var redemanderPossible: Boolean = true
    var permissionsDejaDemandees: Boolean = true
    var notifications: Boolean = false
    var politiqueApprouvee: Boolean = false
    var dateApprobation: String = ""
    var api: String = ""
    var cle: String = ""
    var banni: String? = null

    var empreintesSoumissibles: Set<Long> = emptySet()

    val empreintesEnMagasin: Int get() = empreintesSoumissibles.size

    var ageScanLocal: Long = -1L
    var seuilFraicheur: Int = DefautsDePolitique.FRAICHEUR_SCAN_LOCAL_S

    fun etat(): Etat =
        Etat(voieLongue, avancementScan, tache,
            verdictsFaits, verdictsTotal,
            reglagesComplets, accesMedias, localisationLisible, redemanderPossible, permissionsDejaDemandees,
            politique != null, politiqueApprouvee, empreintesEnMagasin, listesCompletes,
            supprimables.size, fileDAttente.size)

    /** Ce qui empêche le geste, s'il y a quelque chose. */
    fun obstacle(geste: Geste): Obstacle? =
        etat().obstacle(geste)

    fun oublier(partis: Set<Long>) = Verdicts.retirer(partis)

    fun viderLesListes() = Verdicts.vider()

    /** Combien de verdicts satisfaits signalent une disparition. */
    var disparitionsCouvertes: Int = 0
        private set

    /** Range les verdicts en listes et rafraîchit la sélection. */
    fun projeterLesVerdicts() {
        val tous = Verdicts.tous()
        // Counted over all verdicts, before they are sorted into lists.
        disparitionsCouvertes = tous.count { it.satisfaite && it.signaleUneDisparition }
        val listes = ranger(
            tous,
            Politique.de(politique)?.graceTeleversement ?: 0L,
            scansDebutLePlusAncien(reponse, Verdicts.reponseRecueA.ms),
        )
        supprimables = listes.supprimables
        manquants = listes.manquants
        disparues = listes.disparues
        indecises = listes.indecises
        // The lists changed, so the cached projection is stale.
        projection = null
        // Runs after the lists are replaced, because it reads the new deletable files.
        reconcilierLaSelection()
    }

    /** Retire de la sélection ce qui n'est plus supprimable. */
    private fun reconcilierLaSelection() {
        // A null or empty selection has nothing to reconcile.
        val cochés = selection ?: return
        if (cochés.isEmpty()) return
        val ids = supprimables.mapTo(HashSet()) { it.id }
        val gardés = cochés intersect ids
        // Reassigns only when an id was dropped. Ticked {1,2,3} with deletable {2,3,4} gives
        // {2,3}.
        if (gardés.size != cochés.size) {
            selection = gardés
        }
    }

    /** Les fichiers affichés dont l'id est coché. */
    fun mediasSelectionnes(): List<Media> {
        val cochés = selection ?: return emptyList()
        // Only ticked ids visible under the active filter count, in display order.
        return fichiersDuFiltre().map { it.first }.filter { it.id in cochés }
    }

    /** Le poids des fichiers cochés. */
    fun poidsSelectionne(): Long = mediasSelectionnes().sumOf { it.taille }

    /** Les ids des fichiers affichés ; vide hors de l'écran des fichiers. */
    fun identifiantsAffiches(): List<Long> = when (destination) {
        Destination.FICHIERS -> fichiersDuFiltre().map { it.first.id }
        else -> emptyList()
    }

    private companion object {
        private val HORLOGE = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.FRANCE)

        @Volatile
        var derniereDestination: Destination = Destination.FICHIERS

        @Volatile
        var dernierFiltre: Filtre = Filtre.SUPPRIMABLES

        @Volatile
        var dernierTri: Tri = Tri.PLUS_GROS

        @Volatile
        var derniereSelection: Set<Long>? = null
    }
}
