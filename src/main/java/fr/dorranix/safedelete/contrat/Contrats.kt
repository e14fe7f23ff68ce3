package fr.dorranix.safedelete.contrat

import android.util.Log
import fr.dorranix.api.texte
import fr.dorranix.safedelete.format.Duree
import fr.dorranix.safedelete.politique.Politique
import fr.dorranix.safedelete.politique.empreintePolitique
import fr.dorranix.safedelete.verrous.Verrous
import fr.dorranix.verrous.Pris
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Les contrats de politique, gardés sur l'appareil.
 *
 * Les garder localement permet de montrer à l'utilisateur en quoi deux contrats diffèrent,
 * sans rien redemander au serveur au moment où il regarde son écran.
 *
 * L'empreinte dit SI deux contrats sont les mêmes. Cette mémoire dit en QUOI ils diffèrent.
 *
 * Ce stock contient les documents tels que reçus du serveur. Une empreinte dont le contenu
 * n'est plus là peut encore être citée ailleurs.
 */
object Contrats {

    /**
     * Writes go first to "contrats.json.neuf" in the same folder, which is then renamed over this
     * file.
     */
    private const val FICHIER = "contrats.json"

    /**
     * Combien de contrats distincts on garde ; on jette le plus ancien au-delà.
     */
    const val GARDES = 8

    /** Fichier courant. Posé par [ouvrir], effacé par [fermer], écrit par [ranger]. */
    @Volatile
    private var fichier: File? = null

    /**
     * Empreinte -> contenu (le document tel que reçu du serveur), dans l'ordre d'arrivée.
     *
     * Le contenu reste une chaîne (sa forme telle que reçue), et seule la lecture le décode.
     */
    private val connus = LinkedHashMap<String, String>()

    /** Charge le stock. */
    fun ouvrir(dossier: File) {
        val f = File(dossier, FICHIER)
        val verrou = Verrous.CONTRATS
        synchronized(verrou) {
            // Preuve que le verrou est tenu, invalidée à la sortie.
            val pris = Pris.creer(verrou)
            try {
                // The folder is bound and memory is cleared before reading, so a missing or
                // unreadable file leaves an empty store tied to the new folder.
                fichier = f
                connus.clear()
                // With no file yet, the store starts empty. The first retenir creates the file.
                if (!f.exists()) return
                try {
                    val racine = JSONObject(f.readText())
                    // A file without "ordre" or "contrats" gives an empty store and logs nothing.
                    val ordre = racine.optJSONArray("ordre") ?: return
                    val contrats = racine.optJSONObject("contrats") ?: return
                    // The "ordre" array sets insertion order, and eviction depends on that order.
                    // Non-string entries and empty texts are skipped. Entries loaded before a
                    // failure are kept.
                    for (i in 0 until ordre.length()) {
                        val empreinte = ordre.opt(i) as? String ?: continue
                        val texte = contrats.texte(empreinte)
                        if (empreinte.isNotEmpty() && texte.isNotEmpty()) connus[empreinte] = texte
                    }
                } catch (t: Throwable) {
                    // Un stock illisible est signalé, sans empêcher l'ouverture.
                    Log.e("safedelete", "stock des contrats illisible", t)
                }
            } finally {
                // Invalidated in finally, so the proof never outlives the synchronized block, even
                // after an early return.
                pris.invalider()
            }
        }
    }

    /** Oublie le stock et son fichier. */
    fun fermer() {
        val verrou = Verrous.CONTRATS
        synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                // After this, retenir still updates memory, but ranger writes nothing.
                fichier = null
                connus.clear()
            } finally {
                pris.invalider()
            }
        }
    }

    /**
     * Mémorise un contrat tel qu'il a été reçu du serveur.
     *
     * [empreinte] est l'index sous lequel le document est archivé. Appelable depuis
     * n'importe quel fil.
     */
    fun retenir(politique: JSONObject?, empreinte: String = empreintePolitique(politique)) {
        // A null policy or an empty fingerprint is ignored. The text is built outside the lock.
        politique ?: return
        val texte = politique.toString()
        if (empreinte.isEmpty()) return
        val verrou = Verrous.CONTRATS
        synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                // Pas de réécriture du fichier pour un contrat déjà connu.
                if (empreinte in connus) return
                // This snapshot lets memory be restored exactly if the write fails.
                val avant = LinkedHashMap(connus)
                connus[empreinte] = texte
                // Eviction goes by first arrival. With GARDES = 8, the ninth new contract drops
                // the oldest one. A contract that is already known keeps its place.
                while (connus.size > GARDES) connus.remove(connus.keys.first())
                // Si l'écriture échoue, la mémoire est remise comme elle était.
                if (!ranger(pris)) {
                    connus.clear()
                    connus.putAll(avant)
                }
            } finally {
                pris.invalider()
            }
        }
    }

    /** Le contrat de politique reçu pour [empreinte], ou null s'il n'est pas gardé ou illisible.
     *  Depuis n'importe quel fil. */
    @Suppress("ReturnCount")
    fun texte(empreinte: String): JSONObject? {
        val verrou = Verrous.CONTRATS
        // Only the lookup holds the lock. Parsing runs outside it.
        val texte = synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                connus[empreinte]
            } finally {
                pris.invalider()
            }
        } ?: return null
        return try {
            // Stored text that cannot be parsed gives null instead of an exception.
            JSONObject(texte)
        } catch (_: Throwable) {
            null
        }
    }

    /** Ce contrat a-t-il été reçu, donc gardé ? */
    fun connait(empreinte: String): Boolean {
        val verrou = Verrous.CONTRATS
        return synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                empreinte in connus
            } finally {
                pris.invalider()
            }
        }
    }

    /**
     * Le contenu des deux contrats, lus sous le même verrou, pour les comparer.
     */
    private fun textes(de: String, vers: String): Pair<String?, String?> {
        val verrou = Verrous.CONTRATS
        return synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                // Both contracts are read under one lock, so an eviction between two separate
                // lookups cannot split the pair.
                connus[de] to connus[vers]
            } finally {
                pris.invalider()
            }
        }
    }

    /** Nombre de contrats gardés. */
    val taille: Int
        get() {
            val verrou = Verrous.CONTRATS
            return synchronized(verrou) {
                val pris = Pris.creer(verrou)
                try {
                    connus.size
                } finally {
                    pris.invalider()
                }
            }
        }

    /** Réécrit le stock, verrou tenu. Signale si ça a marché. */
    private fun ranger(preuve: Pris<Verrous.Contrats>): Boolean {
        // Fails unless the caller still holds the contracts lock.
        preuve.exige()
        // With no open file there is nothing to persist. This counts as success, so memory keeps
        // the change.
        val f = fichier ?: return true
        return try {
            val ordre = JSONArray()
            val contenus = JSONObject()
            // JSON object members are unordered by the standard, so arrival order is kept in a
            // separate array that ouvrir reads back.
            for ((empreinte, texte) in connus) {
                ordre.put(empreinte)
                contenus.put(empreinte, texte)
            }
            // Les octets sont poussés sur le disque avant le renommage : un écrasement
            // interrompu laisserait sinon un fichier illisible.
            val tmp = File(f.parentFile, "$FICHIER.neuf")
            tmp.outputStream().use {
                it.write(JSONObject().put("ordre", ordre).put("contrats", contenus).toString().toByteArray())
                it.flush()
                // Forces the bytes onto the disk before the rename replaces the old file.
                it.fd.sync()
            }
            // `File.renameTo` ne jette PAS à l'échec : il rend false.
            if (!tmp.renameTo(f)) {
                // The temp file is removed, and the exception routes this case to the shared false
                // return.
                tmp.delete()
                throw IOException("renommage du stock des contrats refusé")
            }
            true
        } catch (t: Throwable) {
            Log.e("safedelete", "stock des contrats non écrit", t)
            // false makes retenir roll memory back.
            false
        }
    }

    /**
     * Les différences connues entre deux contrats, une chaîne par champ qui change.
     *
     * Vide si l'un des deux contrats n'est pas gardé ou est illisible, ou si aucun champ
     * connu ne diffère.
     */
    fun differences(de: String, vers: String): List<String> {
        val paire = textes(de, vers)
        return differencesEntreTextes(paire.first, paire.second)
    }

    /**
     * Either side being missing, unparsable or rejected by Politique.de gives an empty list.
     */
    private fun differencesEntreTextes(avant: String?, apres: String?): List<String> {
        avant ?: return emptyList()
        val ancien =
            try {
                JSONObject(avant)
            } catch (_: Throwable) {
                null
            }
                ?: return emptyList()
        val politiqueAvant = Politique.de(ancien) ?: return emptyList()
        apres ?: return emptyList()
        val nouveau =
            try {
                JSONObject(apres)
            } catch (_: Throwable) {
                null
            }
                ?: return emptyList()
        val politiqueApres = Politique.de(nouveau) ?: return emptyList()

        // Source changes come first, then counts and durations in a fixed order.
        val differences = mutableListOf<String>()
        identites(differences, politiqueAvant, politiqueApres)
        compter(differences, "preuves exigées", politiqueAvant.copiesDeclarees, politiqueApres.copiesDeclarees)
        duree(differences, "âge maximum du scan", politiqueAvant.ageMaxScan.toLong(), politiqueApres.ageMaxScan.toLong())
        compter(differences, "scans confirmant une présence", politiqueAvant.scansPresence, politiqueApres.scansPresence)
        compter(differences, "scans confirmant une absence", politiqueAvant.scansAbsence, politiqueApres.scansAbsence)
        compter(differences, "scans confirmant une disparition", politiqueAvant.scansDisparu, politiqueApres.scansDisparu)
        duree(differences, "délai de grâce après téléversement", politiqueAvant.graceTeleversement, politiqueApres.graceTeleversement)
        duree(differences, "fraîcheur exigée du scan local", politiqueAvant.fraicheurScanLocal.toLong(), politiqueApres.fraicheurScanLocal.toLong())
        return differences
    }

    /**
     * Les sources ajoutées, celles retirées, et celles dont l'identité a changé sous un nom
     * qui n'a pas bougé.
     */
    private fun identites(dans: MutableList<String>, ancien: Politique, nouveau: Politique) {
        // Keys are "crawler → backend". If a name repeats, associate keeps only the last source.
        val ancienneSources = parNom(ancien)
        val nouvellesSources = parNom(nouveau)
        for (nom in (nouvellesSources.keys - ancienneSources.keys)) {
            dans.add("source EXIGÉE en plus : $nom")
        }
        for (nom in (ancienneSources.keys - nouvellesSources.keys)) {
            dans.add("source qui n'est plus exigée : $nom")
        }
        for (nom in (ancienneSources.keys intersect nouvellesSources.keys)) {
            val identiteA = ancienneSources.getValue(nom)
            val identiteB = nouvellesSources.getValue(nom)
            // The identity compares the backend fingerprint, backend type and crawler type
            // together.
            if (identiteA != identiteB) {
                dans.add("la source « $nom » n'est plus le même système : $identiteA → $identiteB (le nom n'a pas bougé, l'identité si)")
            }
        }
    }

    /// Chaque source de la politique sous son nom « crawler → backend », avec l'identité de ce
    /// qu'elle nomme.
    private fun parNom(p: Politique): Map<String, String> =
        p.sourcesLisibles.associate { s ->
            "${s.texte("crawler")} → ${s.texte("backend")}" to
                "${s.texte("backend_empreinte")} · ${s.texte("backend_type")} · ${s.texte("crawler_type")}"
        }

    /**
     * Les différences à montrer pour un changement de politique, ou l'explication de ce qu'on en
     * sait quand on n'en connaît pas le contenu. Vide si les deux empreintes sont égales.
     */
    fun lisible(de: String, vers: String): List<String> {
        // Equal fingerprints mean no change, even when neither contract is stored.
        if (de == vers) return emptyList()
        val (avant, apres) = textes(de, vers)
        // If both are stored but either fails to parse, the list is empty, so the "no known field
        // differs" message is shown.
        if (avant != null && apres != null) {
            return differencesEntreTextes(avant, apres).ifEmpty {
                listOf("Deux contrats différents dont aucun champ connu ne diffère. Le serveur a publié un document distinct sur un point que cette version de l'application ne sait pas lire.")
            }
        }
        return listOf("Le détail de ce qui change n'est pas connu de cet appareil : l'un des deux contrats n'a pas été conservé. La politique a bien changé — c'est son empreinte qui le dit — mais l'écran ne peut pas vous montrer QUOI.")
    }

    private fun compter(dans: MutableList<String>, quoi: String, a: Int, b: Int) {
        if (a != b) {
            // Le sens du changement est écrit en plus des chiffres : un nombre plus grand durcit.
            dans.add("$quoi : $a → $b" + sens(durcit = b > a))
        }
    }

    private fun duree(dans: MutableList<String>, quoi: String, a: Long, b: Long) {
        if (a != b) {
            // Ici c'est une durée plus courte qui durcit.
            dans.add("$quoi : ${Duree.lisible(a)} → ${Duree.lisible(b)}" + sens(durcit = b < a))
        }
    }

    /**
     * Equal values never get here, because callers check a != b first.
     */
    private fun sens(durcit: Boolean): String = if (durcit) " (plus strict)" else " (plus permissif)"
}
