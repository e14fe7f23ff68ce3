// Stand-in for the owner's backup service, the HTTP API that fr/dorranix/api/Api.kt calls
// (/disponibilite, /sante, /politique, /hashes/intersection, /signalements). It is not part of
// the app: it runs on the JDK's HttpServer, on the loopback address only, and answers from its
// own data (a policy JSON file and one folder of files per source of that policy).
package fr.dorranix.serveur

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.util.Properties
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Serveur de secours : tient lieu du service de sauvegarde du propriétaire.
 *
 * Réglages (relus à chaque requête) :
 * - `serveur.port` : port d'écoute sur 127.0.0.1 (8080 par défaut) ;
 * - `serveur.cle` : la clé attendue dans `X-API-Key` (obligatoire) ;
 * - `serveur.politique` : le fichier JSON de la politique ;
 * - `serveur.donnees` : le dossier des sources ; la source (crawler, backend) détient les
 *   fichiers de `<donnees>/<crawler>/<backend>/` ;
 * - `serveur.maintenance` : secondes avant la reprise ; au-dessus de 0, tout répond 503 ;
 * - `serveur.versions_bannies` : versions (`X-Version`) refusées en 426 `version_bannie` ;
 * - `serveur.version_minimale` : en dessous, 426 de mise à jour requise.
 *
 * @param reglages les réglages, lus à chaque requête.
 */
class ServeurDeSecours(private val reglages: () -> Properties) {

    private var serveur: HttpServer? = null

    /** Par fichier de mémoire, les sommes que la source a détenues à un regard ou un autre. */
    private val memoires = HashMap<String, MutableSet<String>>()

    /** Les sommes déjà calculées, par chemin, taille et date du fichier. */
    private val sommes = HashMap<String, String>()

    /** Démarre le serveur ; rend le port d'écoute. */
    fun demarrer(): Int {
        val r = reglages()
        requireNotNull(r.getProperty("serveur.cle")) { "le réglage serveur.cle manque" }
        val port = r.getProperty("serveur.port", "8080").toInt()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { echange -> repondre(echange) }
        s.start()
        serveur = s
        return s.address.port
    }

    fun arreter() {
        serveur?.stop(0)
    }

    /** Les dossiers des sources de la politique, créés s'il le faut. */
    fun dossiers(): List<File> {
        val r = reglages()
        return sources(politique(r)).map { dossierDe(r, it).apply { mkdirs() } }
    }

    // The default executor runs every exchange on one thread, so the maps need no lock.
    private fun repondre(echange: HttpExchange) = echange.use {
        val (statut, corps) = try {
            traiter(echange, reglages())
        } catch (e: JSONException) {
            400 to erreur("requete_illisible").put("detail", e.message)
        } catch (e: Exception) {
            500 to erreur("erreur_interne").put("detail", e.toString())
        }
        echange.responseHeaders.add("X-Contrat", "6")
        echange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        val octets = corps.toString().toByteArray(Charsets.UTF_8)
        echange.sendResponseHeaders(statut, octets.size.toLong())
        echange.responseBody.write(octets)
    }

    private fun traiter(echange: HttpExchange, r: Properties): Pair<Int, JSONObject> {
        val route = echange.requestURI.path
        val sonde = route == "/disponibilite" || route == "/sante"
        if (!sonde && route !in ROUTES_POST) return 404 to erreur("route_inconnue")
        if (echange.requestMethod != (if (sonde) "GET" else "POST")) return 405 to erreur("methode_refusee")

        r.getProperty("serveur.maintenance")?.toLong()?.takeIf { it > 0 }?.let { secondes ->
            echange.responseHeaders.add("Retry-After", secondes.toString())
            return 503 to erreur("maintenance").put("maintenance", true).put("retry_after_s", secondes)
                .put("reprise_le", OffsetDateTime.now().plusSeconds(secondes).withNano(0).toString())
        }
        val version = echange.requestHeaders.getFirst("X-Version").orEmpty()
        if (version in r.getProperty("serveur.versions_bannies", "").split(',').map(String::trim).filter(String::isNotEmpty)) {
            return 426 to erreur("version_bannie").put("motif", "la version $version est bannie")
        }
        r.getProperty("serveur.version_minimale")?.takeIf { plusAncienne(version, it) }?.let { minimale ->
            return 426 to erreur("mise_a_jour_requise")
                .put("detail", "version $minimale ou plus récente requise (reçu : $version)")
        }
        if (sonde) return 200 to JSONObject().put("maintenance", false)

        if (echange.requestHeaders.getFirst("X-API-Key") != r.getProperty("serveur.cle")) {
            return 401 to erreur("cle_invalide")
        }
        val requete = JSONObject(echange.requestBody.readBytes().toString(Charsets.UTF_8))
        val politique = politique(r)
        return 200 to when (route) {
            "/politique" -> JSONObject().put("politique", politique)
            "/signalements" -> signaler(r, requete)
            else -> JSONObject().put("politique", politique).put("verdicts", verdicts(r, politique, requete))
        }
    }

    /** Un verdict par somme sha256 reçue, d'après ce que chaque source exigée détient. */
    private fun verdicts(r: Properties, politique: JSONObject, requete: JSONObject): JSONObject {
        val sources = sources(politique)
        val copies = politique.optInt("copies_minimum", sources.size)
        val regards = sources.map { regarder(dossierDe(r, it)) }
        val verdicts = JSONObject()
        val fichiers = requete.getJSONArray("fichiers")
        for (i in 0 until fichiers.length()) {
            val hashes = fichiers.getJSONObject(i).getJSONArray("hashes")
            for (j in 0 until hashes.length()) {
                val hash = hashes.getJSONObject(j)
                if (hash.optString("type") != "sha256") continue
                val somme = hash.getString("valeur").lowercase()
                val etats = regards.map { (detenues, memoire) ->
                    when (somme) {
                        in detenues -> "detenu"
                        in memoire -> "disparu"
                        else -> "absent"
                    }
                }
                val satisfaite = etats.count { it == "detenu" } >= copies
                val verdict = JSONObject().put("politique_satisfaite", satisfaite)
                    .put("sources", JSONArray(sources.zip(etats).map { (source, etat) ->
                        JSONObject().put("source", JSONObject().put("crawler", source.first).put("backend", source.second))
                            .put("etat", etat)
                    }))
                if (!satisfaite) verdict.put("motif", if ("disparu" in etats) "disparition" else "non_sauvegarde")
                verdicts.put("sha256:$somme", verdict)
            }
        }
        return verdicts
    }

    /**
     * Regarde le dossier d'une source : rend les sommes qu'il détient maintenant et celles
     * qu'il a détenues un jour, gardées dans `<backend>.detenus` à côté du dossier.
     */
    private fun regarder(dossier: File): Pair<Set<String>, Set<String>> {
        val detenues = dossier.walk().filter(File::isFile).map(::sommeDe).toSet()
        val fichierMemoire = File(dossier.parentFile, dossier.name + ".detenus")
        val memoire = memoires.getOrPut(fichierMemoire.path) {
            if (fichierMemoire.isFile) fichierMemoire.readLines().filter(String::isNotBlank).toMutableSet() else HashSet()
        }
        if (memoire.addAll(detenues)) fichierMemoire.writeText(memoire.joinToString("\n", postfix = "\n"))
        return detenues to memoire
    }

    private fun sommeDe(fichier: File): String =
        sommes.getOrPut("${fichier.path}|${fichier.length()}|${fichier.lastModified()}") {
            val condensat = MessageDigest.getInstance("SHA-256")
            DigestInputStream(fichier.inputStream(), condensat).use { it.copyTo(OutputStream.nullOutputStream()) }
            condensat.digest().joinToString("") { "%02x".format(it) }
        }

    /** Garde le signalement reçu, une ligne JSON par signalement, dans `signalements.jsonl`. */
    private fun signaler(r: Properties, requete: JSONObject): JSONObject {
        val fichier = File(donnees(r), "signalements.jsonl").apply { parentFile.mkdirs() }
        fichier.appendText(JSONObject(requete.toString()).put("recu_le", OffsetDateTime.now().toString()).toString() + "\n")
        return JSONObject().put("enregistre", true)
    }

    private fun politique(r: Properties) = JSONObject(File(r.getProperty("serveur.politique", POLITIQUE)).readText())

    private fun sources(politique: JSONObject): List<Pair<String, String>> {
        val exige = politique.optJSONArray("exige") ?: JSONArray()
        return (0 until exige.length()).map { exige.getJSONObject(it).let { s -> s.getString("crawler") to s.getString("backend") } }
    }

    private fun donnees(r: Properties) = File(r.getProperty("serveur.donnees", DONNEES))

    private fun dossierDe(r: Properties, source: Pair<String, String>) = File(File(donnees(r), source.first), source.second)

    private fun erreur(code: String) = JSONObject().put("erreur", code)

    /** Vrai si [version] précède [minimale], numéro par numéro (0.62 < 0.100). */
    private fun plusAncienne(version: String, minimale: String): Boolean {
        val a = version.split('.').map { it.toIntOrNull() ?: 0 }
        val b = minimale.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val (x, y) = a.getOrElse(i) { 0 } to b.getOrElse(i) { 0 }
            if (x != y) return x < y
        }
        return false
    }

    companion object {
        private val ROUTES_POST = setOf("/politique", "/hashes/intersection", "/signalements")
        const val POLITIQUE = "stubs/fr/dorranix/serveur/politique.json"
        const val DONNEES = "target/donnees-du-serveur"
    }
}

/**
 * Lance le serveur de secours. Réglages : les propriétés système `serveur.*`, par-dessus le
 * fichier de propriétés donné en premier argument s'il y en a un (relu à chaque requête).
 */
fun main(args: Array<String>) {
    val fichier = args.firstOrNull()?.let(::File)
    val serveur = ServeurDeSecours {
        Properties().apply {
            fichier?.reader()?.use(::load)
            for (nom in System.getProperties().stringPropertyNames().filter { it.startsWith("serveur.") }) {
                setProperty(nom, System.getProperty(nom))
            }
        }
    }
    val dossiers = serveur.dossiers()
    val port = serveur.demarrer()
    println("Serveur de secours sur http://127.0.0.1:$port")
    dossiers.forEach { println("  source ${it.parentFile.name}/${it.name} : ${it.absolutePath}") }
}
