package fr.dorranix.safedelete.magasin

import android.content.Context
import android.util.Log
import fr.dorranix.inventaire.Changement
import fr.dorranix.inventaire.Entree
import fr.dorranix.inventaire.Inventaire
import fr.dorranix.inventaire.Mutation
import fr.dorranix.inventaire.Rangement
import fr.dorranix.inventaire.Reprise
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.verrous.Verrous
import fr.dorranix.verrous.Pris
import java.io.File
import java.io.IOException

/**
 * Les empreintes de TOUS les médias du dossier, rangées dans un seul fichier.
 *
 * Tout passe par un [Inventaire] par dossier, qui tient l'état en mémoire.
 */
object Magasin {

    private const val FICHIER = "empreintes.json"

    private const val TAG = "safedelete"

    /**
     * Ce qui existe en mémoire pour un dossier. Un seul est gardé à la fois.
     */
    private class EtatDuMagasin(
        val dossier: File,
        val rangement: RangementDansUnFichier,
        val inventaire: Inventaire<Media>,
    )

    /**
     * Le [Rangement] de l'inventaire : un fichier JSON dans le dossier,
     * écrit en entier puis renommé.
     */
    private class RangementDansUnFichier(
        private val dossier: File,
    ) : Rangement<Media> {

        /** Le scan dont le magasin dit être l'état. */
        @Volatile
        var scanCourant: Scan? = null

        /**
         * La date du fichier sur le disque, au moment où le magasin l'a écrit
         * ou relu ; -1 s'il n'y en a pas.
         */
        @Volatile
        var dateConnue = -1L

        /**
         * La date que le fichier doit avoir pour que [ranger] l'écrase ;
         * sinon l'écriture est abandonnée. `null` : aucune exigence.
         */
        @Volatile
        var exigeQueLeFichierSoit: Long? = null

        override fun ranger(
            entrees: List<Entree<Media>>,
            reconstruitA: Long,
        ): Boolean {
            // The JSON is built before the lock is taken, which keeps the section under
            // Verrous.MAGASIN short.
            val medias = entrees.map { it.charge }
            val json = enJson(reconstruitA, medias)
            return try {
                synchronized(Verrous.MAGASIN) {
                    val preuve = Pris.creer(Verrous.MAGASIN)
                    try {
                        val fichier = File(dossier, FICHIER)
                        val attendu = exigeQueLeFichierSoit
                        if (attendu != null) {
                            // A missing file counts as -1, the same value dateConnue holds when no
                            // file was read.
                            val trouve = if (fichier.exists()) fichier.lastModified() else -1L
                            if (trouve != attendu) {
                                // Le fichier a changé depuis la date attendue :
                                // on ne l'écrase pas.
                                Log.w(
                                    TAG,
                                    "magasin : écriture abandonnée — le fichier a changé " +
                                        "sous nos pieds (attendu $attendu, trouvé $trouve). " +
                                        "`Effacees` compense ; le prochain scan tranchera.",
                                )
                                return false
                            }
                        }
                        // The temporary file sits in the same dossier as the target, so the rename
                        // stays within one directory.
                        val temporaire = File(dossier, "$FICHIER.neuf")
                        temporaire.outputStream().use { flux ->
                            flux.write(json.toByteArray(Charsets.UTF_8))
                            flux.flush()
                            // The bytes are forced to disk before the rename. The renamed file is
                            // then never shorter than the JSON that was written.
                            flux.fd.sync()
                        }
                        // If the rename is refused, the temporary file is removed and the
                        // exception is caught below, so ranger returns false.
                        if (!temporaire.renameTo(fichier)) {
                            temporaire.delete()
                            throw IOException("renommage du magasin refusé")
                        }
                        // La mémoire ne suit le disque qu'une fois celui-ci tenu.
                        scanCourant = Scan(reconstruitA, medias)
                        // The date is taken after the rename. etat() then sees its own write as
                        // already known and does not re-read it.
                        dateConnue = fichier.lastModified()
                        true
                    } finally {
                        // This runs on every exit, including the early return false.
                        preuve.invalider()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "magasin non écrit", e)
                false
            }
        }

        /**
         * Relit le fichier ; absent ou illisible, l'inventaire repart vide.
         */
        override fun relire(): Reprise<Media> = synchronized(Verrous.MAGASIN) {
            val preuve = Pris.creer(Verrous.MAGASIN)
            try {
                val fichier = File(dossier, FICHIER)
                if (!fichier.exists()) {
                    scanCourant = null
                    dateConnue = -1L
                    return@synchronized Reprise(emptyList(), 0)
                }

                try {
                    // The date is read before the content. If the file is rewritten in between,
                    // the stored date is older than the file, and the next etat() re-reads it.
                    val date = fichier.lastModified()
                    val (reconstruitA, medias) = depuisJson(fichier.readText())
                    scanCourant = Scan(reconstruitA, medias)
                    dateConnue = date
                    Reprise(medias.map(::entreeDe), reconstruitA)
                } catch (e: Exception) {
                    // Illisible : on repart de zéro, sans effacer le fichier.
                    Log.e(TAG, "magasin illisible — ignoré", e)
                    scanCourant = null
                    // The file still exists, so its date never equals -1. Every later etat()
                    // re-reads it until it becomes readable or is rewritten.
                    dateConnue = -1
                    Reprise(emptyList(), 0)
                }
            } finally {
                preuve.invalider()
            }
        }
    }

    private fun fichier(dossier: File) = File(dossier, FICHIER)

    /** La clé d'une entrée est l'identifiant du média. */
    private fun entreeDe(m: Media) = Entree(m.id.toString(), m)

    @Volatile
    private var etatCourant: EtatDuMagasin? = null

    /**
     * Rend l'état en mémoire pour [dossier], relu si le fichier a changé
     * sur le disque, ou le crée depuis le fichier.
     *
     * Appelé sous le verrou des mutations.
     */
    private fun etat(dossier: File, preuve: Pris<Verrous.MutationsDuMagasin>): EtatDuMagasin {
        preuve.exige()

        // Only one dossier is kept. Asking for another dossier builds a new state and drops the
        // old one.
        val existant = etatCourant?.takeIf { it.dossier == dossier }
        if (existant != null) {
            val rangement = existant.rangement
            // A missing file gives -1, which matches dateConnue after relire found nothing.
            // Without this match the state would be re-read on every call.
            val date = fichier(dossier).let { if (it.exists()) it.lastModified() else -1L }
            return if (date != rangement.dateConnue) {
                // Le fichier a changé sur le disque : l'inventaire le relit.
                existant.inventaire.reprendre()
                existant
            } else existant
        }

        val rangement = RangementDansUnFichier(dossier)
        val neuf = EtatDuMagasin(
            dossier = dossier,
            rangement = rangement,
            inventaire = Inventaire<Media>(rangement) { it.copy(condensats = it.condensats.toMap()) },
        )
        // The listener is looked up at each change, so one set after this state was built is still
        // called.
        neuf.inventaire.quandCaChange = { quandLInventaireChange?.invoke(it) }
        // Première lecture du fichier, sous ce même verrou.
        neuf.inventaire.reprendre()
        etatCourant = neuf
        return neuf
    }

    /**
     * Appelé à chaque changement de l'inventaire ; `null` si personne n'écoute.
     */
    @Volatile
    var quandLInventaireChange: ((Changement<Media>) -> Unit)? = null

    /**
     * `false` si l'écriture du fichier a été refusée.
     */
    fun ecrire(contexte: Context, medias: List<Media>): Boolean = ecrire(contexte.filesDir, medias)

    /**
     * Même chose, sur un dossier donné.
     */
    internal fun ecrire(dossier: File, medias: List<Media>): Boolean {
        val (inventaire, mutation) = synchronized(Verrous.MUTATIONS_DU_MAGASIN) {
            val preuve = Pris.creer(Verrous.MUTATIONS_DU_MAGASIN)
            try {
                val magasin = etat(dossier, preuve)
                // A scan replaces the whole content, so it overwrites whatever is on disk. Any
                // requirement left from an earlier call is dropped.
                magasin.rangement.exigeQueLeFichierSoit = null
                // Un scan remplace tout le contenu.
                magasin.inventaire to magasin.inventaire.reconstruire(
                    medias.map(::entreeDe),
                    System.currentTimeMillis(),
                )
            } finally {
                preuve.invalider()
            }
        }
        // Subscribers run after the mutations lock is released.
        publier(inventaire)
        if (mutation is Mutation.Appliquee) {
            Log.i(TAG, "magasin écrit : ${medias.size} empreinte(s)")
        }
        // Every result other than PersistanceRefusee counts as success, including a rebuild that
        // was not Appliquee.
        return mutation !is Mutation.PersistanceRefusee
    }

    /**
     * Annonce un lot d'ajouts aux abonnés, sans rien écrire dans le fichier.
     */
    fun publierUnLot(medias: List<Media>) {
        // An empty batch announces nothing.
        if (medias.isEmpty()) return

        // A failing subscriber is only logged and does not reach the caller.
        runCatching {
            quandLInventaireChange?.invoke(Changement.Ajout(medias.map(::entreeDe)) { it.copy(condensats = it.condensats.toMap()) })
        }.onFailure { e ->
            Log.e(TAG, "abonné en échec sur quandLInventaireChange", e)
        }
    }

    /**
     * Retire les empreintes des médias partis, sans changer la date du scan.
     *
     * L'écriture est abandonnée si le fichier a changé depuis sa dernière
     * lecture ou écriture par le magasin.
     */
    fun retirer(contexte: Context, partis: Set<Long>) {
        retirer(contexte.filesDir, partis)
    }

    internal fun retirer(dossier: File, partis: Set<Long>) {
        // An empty set takes no lock, writes nothing and publishes nothing.
        if (partis.isEmpty()) return

        val (inventaire, mutation) = synchronized(Verrous.MUTATIONS_DU_MAGASIN) {
            val preuve = Pris.creer(Verrous.MUTATIONS_DU_MAGASIN)
            try {
                val magasin = etat(dossier, preuve)
                val inventaire = magasin.inventaire
                val rangement = magasin.rangement
                // The write is abandoned if the file has changed since the magasin last read or
                // wrote it. A date of -1 means the file must still be absent. The requirement is
                // cleared in the finally block so that a later ecrire is not refused by a stale
                // date.
                rangement.exigeQueLeFichierSoit = rangement.dateConnue
                try {
                    inventaire to inventaire.retirer(partis.map { cle -> cle.toString() }.toSet())
                } finally {
                    rangement.exigeQueLeFichierSoit = null
                }
            } finally {
                preuve.invalider()
            }
        }
        publier(inventaire)
        if (mutation !is Mutation.Appliquee) return

        Log.i(TAG, "magasin : ${partis.size} empreinte(s) retirée(s), date du scan inchangée")
    }

    /**
     * Pose un scan fini à [finiA], pour les essais.
     */
    internal fun poserPourEssai(
        dossier: File,
        finiA: Long,
        medias: List<Media>,
        /**
         * La date que le fichier doit avoir pour être écrasé ;
         * `null` : aucune exigence.
         */
        exigeQueLeFichierSoit: Long?,
    ): Boolean {
        val (inventaire, mutation) = synchronized(Verrous.MUTATIONS_DU_MAGASIN) {
            val preuve = Pris.creer(Verrous.MUTATIONS_DU_MAGASIN)
            try {
                val magasin = etat(dossier, preuve)
                val inventaire = magasin.inventaire
                val rangement = magasin.rangement
                // The caller's requirement is used for this write only and is cleared in the
                // finally block.
                rangement.exigeQueLeFichierSoit = exigeQueLeFichierSoit
                try {
                    // Remplace tout, comme un scan.
                    inventaire to inventaire.reconstruire(medias.map(::entreeDe), finiA)
                } finally {
                    rangement.exigeQueLeFichierSoit = null
                }
            } finally {
                preuve.invalider()
            }
        }
        publier(inventaire)
        return mutation !is Mutation.PersistanceRefusee
    }

    /** Publie les changements de l'inventaire ; un abonné en échec est seulement journalisé. */
    private fun publier(i: Inventaire<Media>) {
        i.publier().onFailure { e ->
            Log.e(TAG, "abonné en échec sur quandLInventaireChange", e)
        }
    }

    /**
     * Le résultat du dernier scan, ou `null` s'il n'y a pas de fichier.
     */
    fun lire(contexte: Context): Scan? = lire(contexte.filesDir)

    internal fun lire(dossier: File): Scan? {
        // A missing file returns null without creating or touching the in-memory state.
        if (!fichier(dossier).exists()) return null

        // Fast path without the lock. It applies only when the state belongs to this dossier and
        // the file date is the one the magasin last saw.
        etatCourant?.let { existant ->
            if (existant.dossier == dossier && fichier(dossier).lastModified() == existant.rangement.dateConnue)
                return existant.rangement.scanCourant
        }

        // Pas en mémoire, ou le fichier a changé : passer par l'inventaire,
        // qui le relit.
        val (inventaire, scan) = synchronized(Verrous.MUTATIONS_DU_MAGASIN) {
            val preuve = Pris.creer(Verrous.MUTATIONS_DU_MAGASIN)
            try {
                val magasin = etat(dossier, preuve)
                magasin.inventaire to magasin.rangement.scanCourant
            } finally {
                preuve.invalider()
            }
        }
        publier(inventaire)
        return scan
    }

    /**
     * Le résultat d'un scan : sa date de fin et ses médias.
     */
    class Scan(
        val finiA: Long,
        val medias: List<Media>,
    ) {
        /** Les identifiants des médias. */
        val identifiants: Set<Long> = medias.map { it.id }.toSet()

        /**
         * L'âge du scan, en secondes.
         */
        fun age(): Long = (System.currentTimeMillis() - finiA) / 1000
    }

    /**
     * Efface le fichier du magasin et oublie l'état en mémoire.
     */
    internal fun oublier(dossier: File) {
        synchronized(Verrous.MUTATIONS_DU_MAGASIN) {
            val preuve = Pris.creer(Verrous.MUTATIONS_DU_MAGASIN)
            try {
                // The mutations lock is taken first and Verrous.MAGASIN second.
                synchronized(Verrous.MAGASIN) {
                    val preuveMagasin = Pris.creer(Verrous.MAGASIN)
                    try {
                        // A failed delete is ignored. The state is forgotten either way, so the
                        // next call rebuilds it from whatever file remains.
                        runCatching { fichier(dossier).delete() }
                        etatCourant = null
                    } finally {
                        preuveMagasin.invalider()
                    }
                }
            } finally {
                preuve.invalider()
            }
        }
    }

    fun oublier(contexte: Context) = oublier(contexte.filesDir)
}
