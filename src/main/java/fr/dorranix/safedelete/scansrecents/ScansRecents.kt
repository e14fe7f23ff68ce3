package fr.dorranix.safedelete.scansrecents

import fr.dorranix.api.texte
import fr.dorranix.safedelete.constantes.Temps
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.politique.Politique
import fr.dorranix.safedelete.verrous.Verrous
import fr.dorranix.verrous.Pris
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.Instant

/**
 * Carnet des demandes de scan récent en attente, tenu dans un fichier JSON.
 */
object ScansRecents {

    /** Intention en attente pour une source. */
    data class Intention(val source: Source, val depuis: String, val jeton: String)

    /** Source d'un scan relevé : `(crawler, backend)`. */
    data class Source(val crawler: String, val backend: String)

    /** État d'une intention d'après la réponse du backend. */
    enum class Etat { EN_ATTENTE, TERMINEE, ECHOUEE }

    private const val FICHIER = "scans-recents.json"

    /** Fenêtre des médias pris en compte pour la borne (47 h). */
    private const val FENETRE_S = 47L * Temps.SECONDES_PAR_HEURE

    /** Marge retranchée au plus ancien média retenu. */
    private const val MARGE_S = 30L * 60L

    /** Tolérance accordée aux médias datés dans le futur. */
    private const val TOLERANCE_FUTUR_S = 5L * 60L

    /**
     * Sources à relever pour la politique courante, dans l'ordre de la politique. `null` si leur
     * nombre ne correspond pas, si l'une d'elles a un champ vide ou si plusieurs sont dupliquées.
     */
    fun sources(politique: Politique): List<Source>? {
        val lues = politique.sourcesLisibles.map { objet ->
            Source(
                crawler = politique.champDeSource(objet, "crawler"),
                backend = politique.champDeSource(objet, "backend"),
            )
        }
        return lues.takeIf {
            it.size == politique.nbSources &&
                it.all { s -> s.crawler.isNotBlank() && s.backend.isNotBlank() } &&
                it.distinct().size == it.size
        }
    }

    /**
     * Borne basse du relevé : le plus ancien média ajouté dans la fenêtre (tolérance future
     * comprise), moins la marge, sans jamais remonter avant la fenêtre. `null` si aucun média n'y
     * tombe.
     */
    fun borne(medias: List<Media>, maintenantS: Long): String? {
        val butoir = maintenantS - FENETRE_S
        val plusAncien = medias.asSequence()
            .map { it.ajouteeLe }
            .filter { it in butoir..(maintenantS + TOLERANCE_FUTUR_S) }
            .minOrNull() ?: return null
        // Example: now = 200000 gives a floor of 30800. An oldest media at 40000 gives 38200,
        // while one at 31000 gives 29200, which is raised to 30800.
        return Instant.ofEpochSecond(maxOf(butoir, plusAncien - MARGE_S)).toString()
    }

    /**
     * Prépare les intentions pour [sources], dans cet ordre. Une source déjà en attente garde son
     * intention, et donc son jeton.
     */
    fun preparer(
        dossier: File,
        sources: List<Source>,
        depuis: String,
        nouveauJeton: () -> String,
    ): Result<List<Intention>> {
        val verrou = Verrous.SCANS_RECENTS
        return synchronized(verrou) {
            // La prise n'est valable que tant que le verrou est tenu.
            val pris = Pris.creer(verrou)
            try {
                runCatching {
                    // An empty source list is reported as a failure.
                    require(sources.isNotEmpty()) { "aucune source à relever" }
                    val fichier = File(dossier, FICHIER)
                    // Intentions for sources outside the requested list stay in the map and are
                    // written back unchanged.
                    val carnet = lire(fichier).associateBy { it.source }.toMutableMap()
                    var change = false
                    val liste = sources.map { source ->
                        carnet.getOrPut(source) {
                            change = true
                            Intention(source, depuis, nouveauJeton()).also {
                                // The token is checked before anything is written, so a bad token
                                // fails the call and leaves the file untouched.
                                require(it.jeton.length in 32..128) { "jeton de rejeu invalide" }
                            }
                        }
                    }
                    // The file is rewritten only when an intention was added.
                    if (change) ranger(fichier, carnet.values.toList())
                    liste
                }
            } finally {
                // The prise is invalidated before the lock is released, whatever the outcome.
                pris.invalider()
            }
        }
    }

    /**
     * Retire les intentions achevées. Seule l'intention identique (source, borne et jeton) est
     * retirée : une autre intention pour la même source reste au carnet.
     */
    fun achever(dossier: File, intentions: Collection<Intention>): Result<Unit> {
        val verrou = Verrous.SCANS_RECENTS
        return synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                runCatching {
                    val fichier = File(dossier, FICHIER)
                    val achevees = intentions.associateBy { it.source }
                    // Data class equality compares source, borne and token, so an intention with
                    // the same source but another token or borne stays in the carnet.
                    val restantes = lire(fichier).filterNot { achevees[it.source] == it }
                    ranger(fichier, restantes)
                }
            } finally {
                pris.invalider()
            }
        }
    }

    /** État confirmé d'une intention, ou `null` si la réponse ne vise pas exactement elle. */
    fun etat(intention: Intention, reponse: JSONObject): Etat? {
        val source = reponse.optJSONObject("source") ?: return null
        if (source.texte("crawler") != intention.source.crawler ||
            source.texte("backend") != intention.source.backend ||
            reponse.texte("portee") != "recente"
        ) return null
        val depuis = runCatching { Instant.parse(reponse.texte("depuis")) }.getOrNull() ?: return null
        val attendu = runCatching { Instant.parse(intention.depuis) }.getOrNull()
        // Both sides are compared as instants, so two spellings of the same instant match. An
        // unreadable stored borne never matches.
        if (depuis != attendu) return null
        return when (reponse.texte("etat")) {
            "en_attente" -> Etat.EN_ATTENTE
            "terminee" -> Etat.TERMINEE
            "echouee" -> Etat.ECHOUEE
            else -> null
        }
    }

    private fun lire(fichier: File): List<Intention> {
        // A missing file means an empty carnet, but a file without the array is an error.
        if (!fichier.exists()) return emptyList()
        val tableau = JSONObject(fichier.readText()).optJSONArray("intentions")
            ?: error("liste des intentions absente")
        val liste = List(tableau.length()) { i ->
            val objet = tableau.optJSONObject(i) ?: error("intention illisible")
            val source = objet.optJSONObject("source") ?: error("source illisible")
            Intention(
                Source(source.texte("crawler"), source.texte("backend")),
                objet.texte("depuis"),
                objet.texte("jeton"),
            ).also {
                require(it.source.crawler.isNotBlank() && it.source.backend.isNotBlank())
                // The check comes from the parse, which throws on a malformed date.
                require(Instant.parse(it.depuis) != null)
                require(it.jeton.length in 32..128)
            }
        }
        // A duplicated source makes the whole carnet unreadable rather than letting one entry hide
        // the other.
        require(liste.map { it.source }.distinct().size == liste.size)
        return liste
    }

    private fun ranger(fichier: File, intentions: List<Intention>) {
        val liste = JSONArray().apply {
            intentions.forEach {
                put(
                    JSONObject()
                        .put("source", JSONObject().put("crawler", it.source.crawler).put("backend", it.source.backend))
                        .put("depuis", it.depuis)
                        .put("jeton", it.jeton),
                )
            }
        }
        // The content is written and synced to a temporary file first, then renamed over the
        // carnet.
        val temporaire = File(fichier.parentFile, "$FICHIER.neuf")
        FileOutputStream(temporaire).use { sortie ->
            sortie.write(JSONObject().put("intentions", liste).toString().toByteArray())
            sortie.flush()
            sortie.fd.sync()
        }
        if (!temporaire.renameTo(fichier)) {
            // If the rename fails, the previous carnet is left in place and the temporary is
            // removed.
            temporaire.delete()
            throw IOException("renommage du carnet des scans récents refusé")
        }
    }
}
