package fr.dorranix.api

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client de l'API du service.
 *
 * Les appels réseau sont synchrones.
 */
class Api(
    private val base: String,
    private val cle: String,
    /** Version de l'app, telle qu'elle part dans le header `X-Version`. */
    private val version: String,
    /** L'état du service, mis à jour à chaque réponse du serveur. */
    private val etatDuService: EtatDuService,
    /** Produit de l'application, utilisé dans le `User-Agent`. */
    private val produit: String = "android",
    /** Durée maximale, en millisecondes, de l'ensemble d'une sonde légère. */
    private val dureeTotaleSondeMs: Long = 10_000L,
    /** Durée maximale, en millisecondes, de l'ensemble d'un appel POST. */
    private val dureeTotalePostMs: Long = 75_000L
) {
    init {
        require(dureeTotaleSondeMs > 0) { "la durée totale d'une sonde doit être positive" }
        require(dureeTotalePostMs > 0) { "la durée totale d'un POST doit être positive" }
    }

    /**
     * brut, when not blank, replaces the JSON body in the message.
     */
    class Refus(val statut: Int, val corps: JSONObject, val brut: String = "") :
        Exception("HTTP $statut : ${if (brut.isBlank()) corps.toString() else brut}")

    private fun poster(route: String, charge: JSONObject): JSONObject {
        val connexion = (URL(base + route).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            // Redirects are not followed, so a 3xx ends as a Refus with its status instead of
            // resending the key to another host.
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 60_000
            setRequestProperty("X-API-Key", cle)
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-Composant", "android")
            setRequestProperty("X-Version", version)
            setRequestProperty("X-Contrat-Accepte", CONTRAT_ACCEPTE)
            setRequestProperty("User-Agent", "$produit-android/$version")
        }
        return sousEcheance(connexion, dureeTotalePostMs) { echeance ->
            val sortie = echeance.surveiller(connexion.outputStream)
            val octets = charge.toString().toByteArray(Charsets.UTF_8)
            ecrireCorps(sortie, octets)
            val statut = connexion.responseCode
            // errorStream may be null; corpsDe then returns an empty text, which leads to a Refus
            // for the missing body.
            val flux = echeance.surveiller(if (statut >= 400) connexion.errorStream else connexion.inputStream)
            val texte = corpsDe(flux, statut, echeance::lire)
            // Un corps vide ou illisible donne un JSON absent.
            val corps = texte.takeIf(String::isNotBlank)?.let { runCatching { JSONObject(it) }.getOrNull() }
            val erreur = corps?.texte("erreur")

            val maintenance = statut == 503 && erreur == "maintenance"
            val retryApres = if (maintenance) {
                // L'en-tête Retry-After prime sur le corps.
                connexion.getHeaderField("Retry-After")?.trim()?.toLongOrNull()
                    ?: corps!!.optLong("retry_after_s", RETRY_APRES_S_PAR_DEFAUT)
            } else null
            val refusContrat = refusDuContrat(connexion.getHeaderField("X-Contrat"))
            val versionBannie = statut == 426 && erreur == "version_bannie"
            // The service state is updated before any exception below, so refusals and maintenance
            // are recorded even when the call fails.
            etatDuService.reponseDuServeur(
                refusContrat,
                maintenance || (statut == 200 && corps != null),
                retryApres?.let { System.currentTimeMillis() / 1000 + fenetreDeMaintenance(it) },
                corps?.texte("reprise_le").orEmpty(),
                // Un 426 sans bannissement invite seulement à mettre à jour.
                when {
                    // A non-426 response or a ban clears the update prompt; a ban is reported
                    // through the last argument.
                    statut != 426 || versionBannie -> null
                    else -> corps?.texte("detail").orEmpty().ifBlank {
                        corps?.texte("motif").orEmpty().ifBlank { "le serveur refuse cette version" }
                    }
                },
                versionBannie || (statut == 200 && corps != null),
                when {
                    versionBannie -> corps?.texte("motif").orEmpty().ifBlank { "version bannie par le serveur" }
                    else -> null
                }
            )

            // Order of failures: a contract refusal comes first, then a missing or unreadable body
            // (whose raw text is cut to 300 characters), then any status other than 200.
            refusContrat?.let { throw Refus(statut, corps ?: JSONObject(), it) }
            if (corps == null) throw Refus(statut, JSONObject(), texte.take(300))
            if (statut != 200) throw Refus(statut, corps)
            corps
        }
    }

    /**
     * Sonde la route `/disponibilite`.
     *
     * @return `null` si le serveur est joignable et compatible ; sinon le
     *   diagnostic retenu par l'appel.
     */
    fun disponible(): String? = diagnosticDe("/disponibilite")

    /**
     * Sonde la route `/sante`.
     *
     * @return `null` si le serveur est joignable et compatible ; sinon le
     *   diagnostic retenu par l'appel.
     */
    fun joignable(): String? = diagnosticDe("/sante")

    private fun diagnosticDe(route: String): String? = try {
        val connexion = (URL(base + route).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 8_000
            readTimeout = 8_000
            setRequestProperty("X-Composant", "android")
            setRequestProperty("X-Version", version)
            setRequestProperty("X-Contrat-Accepte", CONTRAT_ACCEPTE)
            setRequestProperty("User-Agent", "$produit-android/$version")
        }
        sousEcheance(connexion, dureeTotaleSondeMs) { echeance -> lireLaSonde(connexion, echeance) }
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        "${e.javaClass.simpleName} : ${e.message}"
    }

    private fun lireLaSonde(c: HttpURLConnection, echeance: Echeance): String? {
        val statut = c.responseCode
        val flux = if (statut >= 400) c.errorStream else c.inputStream
        val texte = corpsDe(echeance.surveiller(flux), statut, echeance::lire)
        val json = texte.takeIf(String::isNotBlank)?.let { runCatching { JSONObject(it) }.getOrNull() }
        val erreur = json?.texte("erreur")
        // The body's "maintenance" flag and erreur == "maintenance" both count. In either case
        // json is non-null, so the !! below holds.
        val maintenance = json?.opt("maintenance") == true || erreur == "maintenance"
        val retryApres = if (maintenance) {
            c.getHeaderField("Retry-After")?.trim()?.toLongOrNull()
                ?: json!!.optLong("retry_after_s", RETRY_APRES_S_PAR_DEFAUT)
        } else null

        val refusContrat = refusDuContrat(c.getHeaderField("X-Contrat"))
        etatDuService.reponseDuServeur(
            refusContrat,
            maintenance || (statut == 200 && json != null),
            retryApres?.let { System.currentTimeMillis() / 1000 + fenetreDeMaintenance(it) },
            json?.texte("reprise_le").orEmpty()
        )
        // An unreadable body is reported before a contract refusal, unlike in poster.
        return when {
            json == null -> "HTTP $statut — corps JSON absent ou illisible"
            refusContrat != null -> refusContrat
            statut != 200 -> "HTTP $statut — $texte"
            else -> null
        }
    }

    /**
     * Exécute [operation] sous une échéance globale de [dureeMs] millisecondes ;
     * au-delà, l'appel échoue en [SocketTimeoutException].
     */
    internal fun <T> sousEcheance(
        connexion: HttpURLConnection,
        dureeMs: Long,
        operation: (Echeance) -> T
    ): T {
        val echeance = Echeance(connexion, dureeMs)
        // The guard fires depasser after dureeMs, which disconnects and closes the watched stream
        // so a call blocked in connect, write or responseCode fails instead of waiting for its own
        // socket timeout.
        val garde = gardienDesEcheances.schedule(echeance::depasser, dureeMs, TimeUnit.MILLISECONDS)
        val debut = System.nanoTime()
        // Après une interruption ou une annulation, la déconnexion est confiée au nettoyeur.
        var deconnecterEnSortie = true
        try {
            return operation(echeance).also {
                val mesureMs = (System.nanoTime() - debut) / 1_000_000
                // A result that arrives after the deadline is still rejected, whether the guard
                // has fired or only the measured time exceeds dureeMs.
                if (echeance.estDepassee() || mesureMs > dureeMs) {
                    throw SocketTimeoutException("durée totale dépassée ($dureeMs ms)")
                }
            }
        } catch (e: InterruptedException) {
            deconnecterEnSortie = false
            echeance.nettoyerHorsDuFil()
            Thread.currentThread().interrupt()
            throw e
        } catch (e: CancellationException) {
            deconnecterEnSortie = false
            echeance.nettoyerHorsDuFil()
            throw e
        } catch (e: Exception) {
            // Once the deadline is passed, any failure, such as an IOException from the stream the
            // guard closed, is reported as a SocketTimeoutException.
            if (echeance.estDepassee()) throw SocketTimeoutException("durée totale dépassée ($dureeMs ms)")
            throw e
        } finally {
            garde.cancel(false)
            // When the deadline has passed or the thread was interrupted, the cleaner thread
            // disconnects instead, so disconnect is never called here as well.
            if (deconnecterEnSortie && !echeance.estDepassee()) connexion.disconnect()
        }
    }

    /**
     * Croise les hashes d'un lot.
     *
     * @param candidats un Map<type,valeur> par fichier.
     * @throws Refus si le serveur répond autre chose que 200.
     */
    fun interroger(candidats: List<Map<String, String>>): JSONObject {
        // Each map becomes one entry of "fichiers", with one {type, valeur} object per pair; an
        // empty list sends an empty array.
        val fichiers = JSONArray()
        for (fichier in candidats) {
            val hashes = JSONArray()
            for ((type, valeur) in fichier) {
                hashes.put(JSONObject().put("type", type).put("valeur", valeur))
            }
            fichiers.put(JSONObject().put("hashes", hashes))
        }
        val requete = JSONObject().put("fichiers", fichiers)
        return poster("/hashes/intersection", requete)
    }

    /** Interroge la route `/politique`. */
    fun politique(): JSONObject = poster("/politique", JSONObject())

    /** Résultat d'un signalement. */
    sealed interface Signalement {
        data object Envoyé : Signalement
        data class Échoué(val statut: Int?, val erreur: Exception) : Signalement
    }

    fun signaler(crawler: String, backend: String, type: String, valeur: String): Signalement =
        try {
            poster("/signalements", JSONObject()
                .put("crawler", crawler).put("backend", backend)
                .put("type", type).put("valeur", valeur))
            Signalement.Envoyé
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // statut is null when the failure is not a Refus, for example a network error or a
            // timeout.
            Signalement.Échoué((e as? Refus)?.statut, e)
        }

    companion object {
        const val CORPS_MAX = 16 * 1024 * 1024
        /** Contrats acceptés par ce client : de [CONTRAT_MIN] inclus à [CONTRAT_MAX_EXCLU] exclu. */
        const val CONTRAT_MIN = 6
        const val CONTRAT_MAX_EXCLU = 8

        private val VERSION = Regex("""^\d+(?:\.\d+)*$""")
        /**
         * Must describe the same range as CONTRAT_MIN and CONTRAT_MAX_EXCLU, because the server
         * receives this text while the check uses the constants.
         */
        const val CONTRAT_ACCEPTE = ">=6 <8"
        /** Repli quand ni l'en-tête `Retry-After` ni le corps n'indiquent de fenêtre. */
        const val RETRY_APRES_S_PAR_DEFAUT = 60L

        /** L'application n'accepte jamais une trêve nulle ou infinie. */
        const val MAINTENANCE_MAX_S = 7L * 24 * 60 * 60

        /**
         * Clamps to 1 second through 7 days: 0 or a negative value gives 1, and 10^9 gives 604800.
         */
        internal fun fenetreDeMaintenance(secondes: Long): Long =
            secondes.coerceIn(1, MAINTENANCE_MAX_S)

        /**
         * Lit au maximum [CORPS_MAX] octets. La borne s'applique avant qu'un
         * octet supplémentaire ne soit recopié, même si le serveur n'annonce
         * pas de taille.
         */
        @Throws(Refus::class, IOException::class)
        internal fun corpsDe(
            flux: InputStream?,
            statut: Int,
            lire: (InputStream, ByteArray) -> Int = InputStream::read
        ): String {
            if (flux == null) return ""
            val texte = try {
                val tampon = ByteArrayOutputStream()
                val bloc = ByteArray(64 * 1024)
                while (true) {
                    val lu = lire(flux, bloc)
                    if (lu < 0) break
                    // Checked before the write, so the buffer never exceeds CORPS_MAX: with 16 MiB
                    // minus 10 bytes buffered, a 64 KiB block is refused.
                    if (tampon.size() + lu > CORPS_MAX) {
                        throw Refus(statut, JSONObject(), "réponse trop grande (> $CORPS_MAX octets)")
                    }
                    tampon.write(bloc, 0, lu)
                }
                tampon.toString(Charsets.UTF_8.name())
            } catch (e: Throwable) {
                fermerApres(flux, e)
                throw e
            }
            fermerApres(flux, null)
            return texte
        }

        @Throws(IOException::class)
        internal fun ecrireCorps(
            flux: OutputStream,
            corps: ByteArray
        ) {
            try {
                flux.write(corps)
            } catch (e: Throwable) {
                fermerApres(flux, e)
                throw e
            }
            fermerApres(flux, null)
        }

        @Throws(IOException::class)
        private fun fermerApres(
            flux: Closeable,
            cause: Throwable?
        ) {
            // On success, a failure to close propagates. On a plain error it is attached as
            // suppressed so the first error still surfaces.
            if (cause == null) {
                flux.close()
            } else if (
                cause is InterruptedException ||
                cause is CancellationException ||
                cause is SocketTimeoutException
            ) {
                // After an interruption, cancellation or timeout, close may block on the read
                // still in progress, so it is handed to another thread.
                fermerHorsDuFil(flux)
            } else try {
                flux.close()
            } catch (fermeture: Throwable) {
                cause.addSuppressed(fermeture)
            }
        }

        /**
         * Ferme le flux sur un fil à part, sans attendre : une fermeture peut
         * bloquer tant qu'une opération est en cours sur le flux.
         */
        private fun fermerHorsDuFil(flux: Closeable?) {
            if (flux == null) return
            nettoyeursDeConnexion.execute {
                runCatching { flux.close() }
            }
        }

        /**
         * Daemon threads, so none of these pools keeps the process alive.
         */
        private val gardienDesEcheances = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "échéances-http").apply { isDaemon = true }
        }
        // Chaque lecture est bornée par l'échéance globale de la requête ; un
        // lecteur abandonné reste bloqué jusqu'à la fermeture de son flux.
        private val lecteursDeCorps = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "lecture-http-bornée").apply { isDaemon = true }
        }
        private val nettoyeursDeConnexion = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "fermeture-http").apply { isDaemon = true }
        }

        fun majeure(version: String?): Int? {
            // Examples: "6.2" gives 6, "6, 6" gives 6, "6,7" gives null, "v6" gives null. A blank
            // header splits into one empty member and gives null.
            val morceaux = version?.trim()?.split(',')?.takeIf(List<String>::isNotEmpty)
                ?: return null
            if (morceaux.any { it.trim().isEmpty() }) return null
            val normalises = morceaux.map(String::trim).toSet()
            // En-tête en présence simple : plusieurs valeurs contradictoires
            // n'ont pas de vainqueur raisonnable. Les membres identiques sont
            // seulement une tolérance de sérialisation, jamais un mélange accepté.
            val jeton = normalises.singleOrNull()?.takeIf(VERSION::matches)
            return jeton?.substringBefore('.')?.toIntOrNull()
        }

        /** Vérifie le contrat annoncé et met à jour l'état du service en conséquence. */
        fun verifierLeContrat(annonce: String?, etatDuService: EtatDuService): Boolean {
            val refus = refusDuContrat(annonce)
            // A readable contract in range clears any pending update request; otherwise the
            // refusal text is stored.
            if (refus == null) etatDuService.leverLaMiseAJour() else etatDuService.miseAJourRequise(refus)
            return refus == null
        }

        private fun refusDuContrat(annonce: String?): String? {
            val major = majeure(annonce)
            return when {
                major == null -> "le serveur n'annonce aucun contrat lisible" +
                    annonce?.takeIf(String::isNotBlank)?.let { " ($it)" }.orEmpty()
                // Accepts majors 6 and 7 only.
                major !in CONTRAT_MIN until CONTRAT_MAX_EXCLU ->
                    "cette version lit les contrats $CONTRAT_ACCEPTE, le serveur parle $annonce"
                else -> null
            }
        }
    }

    class Echeance(private val connexion: HttpURLConnection, dureeMs: Long) {
        private val depassee = AtomicBoolean(false)
        private val nettoyageLance = AtomicBoolean(false)
        private val actif = AtomicReference<Closeable?>()
        /**
         * Saturates at Long.MAX_VALUE so that a very large dureeMs cannot overflow into a deadline
         * in the past.
         */
        private val finNano = System.nanoTime().let { debut ->
            val duree = TimeUnit.MILLISECONDS.toNanos(dureeMs)
            if (debut <= Long.MAX_VALUE - duree) debut + duree else Long.MAX_VALUE
        }

        fun surveiller(flux: InputStream?): InputStream? = surveillerUn(flux)

        fun surveiller(flux: OutputStream): OutputStream = surveillerUn(flux)

        private fun <T : Closeable?> surveillerUn(flux: T): T {
            // The stream is recorded before the check, so either the guard's cleanup or this check
            // closes it, whichever comes second.
            actif.set(flux)
            // L'échéance a pu expirer avant que ce flux ne soit enregistré :
            // le gardien ne l'a donc pas fermé.
            if (depassee.get()) fermerHorsDuFil(flux)
            return flux
        }

        fun lire(flux: InputStream, bloc: ByteArray): Int {
            val restant = finNano - System.nanoTime()
            // Échéance déjà atteinte : aucune lecture n'est lancée.
            if (restant <= 0 || depassee.get()) {
                depasser()
                throw SocketTimeoutException("durée totale dépassée")
            }
            // The read runs on another thread so the wait is bounded by the remaining time. A read
            // left behind stays blocked until depasser closes its stream.
            val operation = lecteursDeCorps.submit(Callable { flux.read(bloc) })
            try {
                return operation.get(restant, TimeUnit.NANOSECONDS)
            } catch (e: TimeoutException) {
                operation.cancel(true)
                depasser()
                throw SocketTimeoutException("durée totale dépassée")
            } catch (e: InterruptedException) {
                operation.cancel(true)
                depasser()
                Thread.currentThread().interrupt()
                throw e
            } catch (e: ExecutionException) {
                // Unwraps the reader's failure so callers see the original IOException or Refus,
                // not the executor's wrapper.
                when (val cause = e.cause) {
                    is Error -> throw cause
                    is Exception -> throw cause
                    else -> throw e
                }
            }
        }

        fun depasser() {
            if (!depassee.compareAndSet(false, true)) return
            nettoyerHorsDuFil()
        }

        /** Déconnecte et ferme le flux actif sur un fil à part, une seule fois. */
        fun nettoyerHorsDuFil() {
            // The compareAndSet makes cleanup run at most once, even when depasser and an
            // interruption both request it.
            if (!nettoyageLance.compareAndSet(false, true)) return
            nettoyeursDeConnexion.execute {
                runCatching { connexion.disconnect() }
                runCatching { actif.get()?.close() }
            }
        }

        fun estDepassee(): Boolean = depassee.get()
    }
}
