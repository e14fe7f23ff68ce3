package fr.dorranix.safedelete.ordonnancement

import fr.dorranix.ordonnanceur.Affinite
import fr.dorranix.ordonnanceur.FileDeTaches
import fr.dorranix.ordonnanceur.Repartiteur
import fr.dorranix.ordonnanceur.Tache
import fr.dorranix.safedelete.travaux.Chantiers
import fr.dorranix.safedelete.travaux.Travail
import fr.dorranix.safedelete.verrous.Verrous
import fr.dorranix.sommes.Algorithme
import fr.dorranix.verrous.Pris
import java.io.File
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/*
 * L'ordonnanceur : on inscrit une tâche dans la file, et le répartiteur la lance dès qu'une
 * voie compatible est libre. Cet objet monte le répartiteur au-dessus des trois chantiers
 * (Chantiers.longs / unite / verdicts) et se relance quand une voie se libère.
 */
object Ordonnancement {

    const val TACHE_DU_RELEVE = "releve"
    const val TACHE_DU_SCAN = "scan"
    const val TACHE_DU_RELEVE_COMPLET = "releve:complet"

    // Le dossier installé et l'état du réveil : modifiés sous le verrou ORDONNANCEMENT.
    private var dossierInstalle: File? = null

    /** Le répartiteur assemblé à l'installation ; null tant que rien n'a été installé. */
    @Volatile
    private var repartiteur: Repartiteur? = null

    /**
     * reveilA is the deadline of the pending timer. It is null when no timer is pending.
     */
    private var reveil: ScheduledFuture<*>? = null
    private var reveilA: Long? = null

    /** L'identité du réveil actuellement posé (null s'il n'y en a pas), vérifiée au moment du tir. */
    private var marqueDuReveil: Any? = null

    /** La file de tâches ; sans installation, elle vit seulement en mémoire. */
    @Volatile
    var file: FileDeTaches = FileDeTaches()
        private set

    /** Le lanceur de la voie longue, reçu à l'installation. */
    @Volatile
    private var lancerLongActuel: (Travail) -> Boolean = { false }

    /** La fabrique de travaux commune aux trois voies, reçue à l'installation. */
    @Volatile
    private var fabriquerActuel: (Tache) -> Travail? = { null }

    /** L'horloge injectée (ms), reçue à l'installation. */
    @Volatile
    private var horlogeActuelle: () -> Long = { 0L }

    /** Le minuteur des réveils (un fil démon). */
    private val reveilleur: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "réveil-de-la-file").apply { isDaemon = true }
    }

    /** Reçoit les messages de l'ordonnanceur (reprises, refus, interruptions). */
    @Volatile
    var temoin: (String) -> Unit = { }

    /**
     * Capture toute exception ordinaire dans un Result ; l'interruption (signe rétabli) et
     * l'annulation sont relancées.
     */
    private inline fun <T> capturerExceptionOrdinaire(bloc: () -> T): Result<T> = try {
        // Only Exception is caught, so Errors pass through.
        Result.success(bloc())
    } catch (e: InterruptedException) {
        // The interrupt flag is restored before rethrowing, so callers further up still see the
        // interruption.
        Thread.currentThread().interrupt()
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (erreurDeTache: Exception) {
        Result.failure(erreurDeTache)
    }

    /**
     * Installe les raccords et l'horloge, puis, à la première installation, pose la file
     * adossée au disque, reprend ses tâches, assemble le répartiteur et le relance quand une
     * voie se libère. Une seconde installation pour un autre dossier est refusée.
     */
    fun installer(
        dossier: File,
        horloge: () -> Long,
        lancerLong: (Travail) -> Boolean,
        fabriquer: (Tache) -> Travail?,
    ) {
        val verrou = Verrous.ORDONNANCEMENT
        val assemble = synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                pris.exige()
                // canonicalFile can throw an IOException; the absolute path is then used. Two
                // spellings of one folder compare equal only when canonicalisation works.
                val dossierCanonique = capturerExceptionOrdinaire { dossier.canonicalFile }
                    .getOrElse { dossier.absoluteFile }
                // The same canonical folder with a dispatcher already built only refreshes the
                // hooks. A different folder throws IllegalStateException before they are replaced.
                check(repartiteur == null || dossierInstalle == dossierCanonique) { "l'ordonnanceur est déjà installé pour un autre dossier" }
                lancerLongActuel = lancerLong
                fabriquerActuel = fabriquer
                horlogeActuelle = horloge
                if (repartiteur == null) {
                    file = FileDeTaches(ArchiveJson(dossier))
                    val reprises = file.reprendre()
                    if (reprises > 0) {
                        temoin("$reprises tâche(s) reprises du disque.")
                    }
                    repartiteur = Repartiteur(
                        file,
                        listOf(
                            ProcesseurDeVoie(
                                "voie longue",
                                Affinite.pour(Genres.SCAN, Genres.CAMPAGNE),
                                Chantiers.longs,
                                { travail -> lancerLongActuel(travail) },
                                { tache -> fabriquerActuel(tache) },
                            ),
                            ProcesseurDeVoie(
                                "voie unité",
                                Affinite.pour(Genres.UNITAIRE),
                                Chantiers.unite,
                                { t -> Chantiers.lancerCourt(t) },
                                { tache -> fabriquerActuel(tache) },
                            ),
                            ProcesseurDeVoie(
                                "voie des verdicts",
                                Affinite.pour(Genres.RELEVE),
                                Chantiers.verdicts,
                                { t -> Chantiers.lancerVerdicts(t) },
                                { tache -> fabriquerActuel(tache) },
                            ),
                        ),
                        { horlogeActuelle() },
                        ::planifier,
                        { erreur ->
                            temoin("ordonnanceur interrompu : " + (erreur.message ?: erreur.javaClass.simpleName))
                        },
                        { dit -> temoin(dit) },
                    )
                    dossierInstalle = dossierCanonique
                    // Each lane that frees up starts a new pass, so waiting tasks leave without
                    // polling.
                    Chantiers.longs.setQuandLaVoieSeLibere { tourner() }
                    Chantiers.unite.setQuandLaVoieSeLibere { tourner() }
                    Chantiers.verdicts.setQuandLaVoieSeLibere { tourner() }
                    true
                } else {
                    false
                }
            } finally {
                // Runs even when the check throws, so the Pris token is always invalidated.
                pris.invalider()
            }
        }
        // Only the first assembly starts a pass, after the lock is released.
        if (assemble) tourner()
    }

    /** Inscrit une tâche dans la file et, si elle est nouvelle, relance le répartiteur. */
    fun inscrire(tache: Tache): Inscription =
        capturerExceptionOrdinaire { file.ajouter(tache) }
            .fold(
                onSuccess = { ajoutee ->
                    if (!ajoutee) {
                        // A task already in the queue starts no pass.
                        Inscription.DejaPresente
                    } else {
                        tourner()
                        Inscription.Ajoutee
                    }
                },
                onFailure = {
                    Inscription.Refusee(
                        signaler("« ${tache.libelle} » n'a pas pu être inscrite", it),
                    )
                },
            )

    /** Le résultat d'une inscription. */
    sealed interface Inscription {
        data object Ajoutee : Inscription
        data object DejaPresente : Inscription
        data class Refusee(val raison: String) : Inscription
    }

    /** Les raisons pour lesquelles la file n'avance pas ; vide sans installation. */
    fun pourquoiCaNAvancePas(): List<String> =
        repartiteur?.pourquoiCaNAvancePas() ?: emptyList()

    /** Une passe du répartiteur ; une erreur est signalée au témoin. */
    fun tourner() {
        capturerExceptionOrdinaire { repartiteur?.tourner() }
            .onFailure { signaler("l'ordonnanceur n'a pas pu faire partir une tâche", it) }
    }

    /** Transmet l'erreur au témoin (sans jamais laisser le témoin la faire tomber) et rend sa raison. */
    private fun signaler(contexte: String, erreur: Throwable): String {
        // An exception with no message is reported by its simple class name.
        val raison = erreur.message ?: erreur.javaClass.simpleName
        // A failing witness is swallowed, so signaler itself never throws.
        capturerExceptionOrdinaire { temoin("$contexte : $raison") }
        return raison
    }

    /**
     * Pose le réveil à l'échéance donnée, ou l'efface (null). Une échéance inchangée laisse
     * le réveil en attente intact ; si l'horloge échoue, le réveil est abandonné.
     */
    private fun planifier(echeance: Long?) {
        val verrou = Verrous.ORDONNANCEMENT
        synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                pris.exige()
                // The same deadline with a timer still pending keeps that timer, so repeated
                // passes with an unchanged deadline do not cancel and re-post it.
                if (reveilA == echeance && reveil != null && reveil?.isDone == false) return
                reveil?.cancel(false)
                reveil = null
                reveilA = echeance
                marqueDuReveil = null
                if (echeance == null) return
                // If the clock fails, reveilA already holds the deadline but reveil is null, so a
                // later call with the same deadline still posts a timer.
                val maintenant = capturerExceptionOrdinaire { horlogeActuelle() }.getOrElse {
                    signaler("l'horloge de l'ordonnanceur n'a pas répondu", it)
                    return
                }
                val marque = Any()
                marqueDuReveil = marque
                reveil = reveilleur.schedule(
                    {
                        // Un réveil effacé ou remplacé entre-temps ne se déclenche pas.
                        val amorti = synchronized(verrou) {
                            val prisDuReveil = Pris.creer(verrou)
                            try {
                                prisDuReveil.exige()
                                // Identity check on the mark: cancel(false) does not stop a timer
                                // that has already started, and a replaced timer still runs, so
                                // only the timer whose mark is still current may clear the state
                                // and start a pass.
                                if (marqueDuReveil !== marque) {
                                    false
                                } else {
                                    reveil = null
                                    reveilA = null
                                    marqueDuReveil = null
                                    true
                                }
                            } finally {
                                prisDuReveil.invalider()
                            }
                        }
                        // The pass runs after the lock is released, so ORDONNANCEMENT is not held
                        // for a whole pass.
                        if (amorti) tourner()
                    },
                    (echeance - maintenant).coerceAtLeast(0L),
                    TimeUnit.MILLISECONDS,
                )
            } finally {
                pris.invalider()
            }
        }
    }

    /** Le relevé des verdicts actuellement en file, s'il y en a un. */
    fun releveEnFile(): Tache? = file.de(TACHE_DU_RELEVE)

    fun tacheDeReleve(): Tache = Tache(
        TACHE_DU_RELEVE,
        Genres.RELEVE,
        "Relevé des verdicts",
    )

    /**
     * Same RELEVE genre as the plain relevé, so it runs on the verdicts lane but under a separate
     * key.
     */
    fun tacheDeReleveComplet(fusionner: Boolean): Tache = Tache(
        TACHE_DU_RELEVE_COMPLET,
        Genres.RELEVE,
        "Rafraîchissement des verdicts",
        mapOf(
            "complet" to "oui",
            "fusionner" to if (fusionner) "oui" else "non",
        ),
    )

    fun tacheDeScan(): Tache = Tache(
        TACHE_DU_SCAN,
        Genres.SCAN,
        "Scan local",
    )

    /**
     * La clé est dérivée du contrat et des numéros (sans doublon, triés) : la même sélection
     * redonne la même clé, et la file refuse alors la doublure.
     */
    fun tacheDeCampagne(
        cle: String,
        libelle: String,
        medias: List<Long>,
        contrat: String,
    ): Tache {
        // Duplicates and order do not change the key. For contract "c", medias [3, 1, 3] and [1,
        // 3] both give the text "c\n1,3,".
        val texte = buildString {
            append(contrat)
            append('\n')
            for (media in medias.distinct().sorted()) {
                append(media).append(',')
            }
        }
        // SHA-256 gives 32 bytes, which makes a 64-character hex suffix.
        val empreinte = MessageDigest.getInstance(Algorithme.SHA256.nomJava)
            .digest(texte.toByteArray(StandardCharsets.UTF_8))
        val hexa = buildString(empreinte.size * 2) {
            for (octet in empreinte) {
                // The mask removes sign extension before the shift. For example, the byte -1
                // becomes 0xff and is written "ff".
                append("0123456789abcdef"[(octet.toInt() and 0xff) ushr 4])
                append("0123456789abcdef"[octet.toInt() and 0xf])
            }
        }
        // The payload keeps the list as given, with its duplicates and order. Only the key is
        // normalised.
        return Tache(
            "campagne:$cle:$hexa",
            Genres.CAMPAGNE,
            libelle,
            mapOf("medias" to medias.joinToString(","), "contrat" to contrat),
        )
    }

    /**
     * The key depends only on the media, so a second unit task for the same media is a duplicate
     * whatever its contract or gesture.
     */
    fun tacheUnitaire(media: Long, libelle: String, contrat: String, geste: String): Tache = Tache(
        "unitaire:$media",
        Genres.UNITAIRE,
        libelle,
        mapOf("media" to "$media", "contrat" to contrat, "geste" to geste),
    )

    /**
     * Remise à neuf pour les essais : annule le réveil, détache les voies, recrée une file en
     * mémoire seulement et remet les raccords, l'horloge et le témoin à leur état initial.
     */
    internal fun oublierPourEssai() {
        val verrou = Verrous.ORDONNANCEMENT
        synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                pris.exige()
                reveil?.cancel(false)
                reveil = null
                reveilA = null
                marqueDuReveil = null
                // The lanes are detached first, so a lane that frees up later does not start a
                // pass on the reset state.
                Chantiers.longs.setQuandLaVoieSeLibere(null)
                Chantiers.unite.setQuandLaVoieSeLibere(null)
                Chantiers.verdicts.setQuandLaVoieSeLibere(null)
                file = FileDeTaches()
                repartiteur = null
                dossierInstalle = null
                lancerLongActuel = { false }
                fabriquerActuel = { null }
                horlogeActuelle = { 0L }
                temoin = { }
            } finally {
                pris.invalider()
            }
        }
    }
}
