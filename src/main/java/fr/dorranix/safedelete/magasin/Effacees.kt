/*
 * Keeps the ids of media that have left the device, both in memory and in a one-id-per-line file
 * inside a chosen folder. ouvrirLeCarnet must be called first to set that file and reload it;
 * until then nothing is written to disk. noter appends only the new ids and then notifies
 * quandOnEfface outside the lock, while both oublier forms rewrite the whole file. Every access to
 * ids happens under the Verrous.EFFACEES monitor, with a Pris proof created on entry and
 * invalidated on exit, which the private writers check through exige.
 */
package fr.dorranix.safedelete.magasin

import android.util.Log
import fr.dorranix.safedelete.verrous.Verrous
import fr.dorranix.verrous.Pris
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Les ids des médias qui ont quitté l'appareil.
 *
 * Gardés en mémoire et dans un carnet : complété à chaque effacement noté, réécrit à chaque
 * oubli.
 */
object Effacees {

    /**
     * Une ligne, un identifiant.
     */
    private const val FICHIER = "effacees.lignes"

    /**
     * Volatile because ouvrirLeCarnet sets it outside the lock, while the writers read it under
     * the lock.
     */
    @Volatile
    private var carnet: File? = null
    private val ids = HashSet<Long>()

    /**
     * Retient le carnet de [dossier] et, s'il existe déjà, en relit les identifiants.
     */
    fun ouvrirLeCarnet(dossier: File) {
        val fichier = File(dossier, FICHIER)
        carnet = fichier
        if (!fichier.exists()) return
        // Lines that do not parse as a Long, blank ones included, are dropped; the file is read
        // before the lock is taken.
        val relus = fichier.readLines().mapNotNull { it.trim().toLongOrNull() }
        val verrou = Verrous.EFFACEES
        synchronized(verrou) {
            val preuve = Pris.creer(verrou)
            try {
                ids.addAll(relus)
            } finally {
                preuve.invalider()
            }
        }
        Log.i("safedelete", "carnet des effacées : ${relus.size} identifiant(s) relus")
    }

    private fun inscrire(nouvelles: Set<Long>, preuve: Pris<Verrous.Effacees>) {
        preuve.exige()
        // Without an opened notebook, the ids stay in memory only.
        val fichier = carnet ?: return
        runCatching {
            FileOutputStream(fichier, true).use {
                // Appends, for example {4, 9} adds the lines "4" and "9". A write failure is only
                // logged, so memory and file can then differ.
                it.write(nouvelles.joinToString("\n", postfix = "\n").toByteArray())
                it.flush()
            }
        }.onFailure { Log.e("safedelete", "carnet des effacées non écrit", it) }
    }

    /**
     * Via `.neuf` puis `renameTo` plutôt que par troncature : le carnet est l'ancien ou le
     * neuf, jamais l'entre-deux.
     */
    private fun recopier(preuve: Pris<Verrous.Effacees>) {
        preuve.exige()
        val fichier = carnet ?: return
        runCatching {
            val instantane = HashSet(ids)
            val neuf = File(fichier.parentFile, "$FICHIER.neuf")
            FileOutputStream(neuf).use {
                it.write(instantane.joinToString("\n", postfix = "\n").toByteArray())
                it.flush()
                // Forces the bytes to disk before the rename, so the renamed file is complete.
                it.fd.sync()
            }
            if (!neuf.renameTo(fichier)) {
                neuf.delete()
                throw IOException("renommage du carnet refusé")
            }
        }.onFailure { Log.e("safedelete", "carnet des effacées non recopié", it) }
    }

    /**
     * Prévenu après chaque [noter]. Une exception levée par l'abonné est journalisée, jamais
     * propagée.
     */
    @Volatile
    var quandOnEfface: ((Set<Long>) -> Unit)? = null

    fun noter(nouvelles: Set<Long>) {
        if (nouvelles.isEmpty()) return
        val verrou = Verrous.EFFACEES
        synchronized(verrou) {
            val preuve = Pris.creer(verrou)
            try {
                ids.addAll(nouvelles)
                inscrire(nouvelles, preuve)
            } finally {
                preuve.invalider()
            }
        }
        // Called after the lock is released, so the subscriber runs without holding it.
        runCatching { quandOnEfface?.invoke(nouvelles) }
            .onFailure { Log.e("safedelete", "abonné en échec sur quandOnEfface", it) }
    }

    fun contains(id: Long): Boolean {
        val verrou = Verrous.EFFACEES
        return synchronized(verrou) {
            val preuve = Pris.creer(verrou)
            try {
                id in ids
            } finally {
                preuve.invalider()
            }
        }
    }

    fun oublier(deja: Set<Long>) {
        val verrou = Verrous.EFFACEES
        synchronized(verrou) {
            val preuve = Pris.creer(verrou)
            try {
                // Rewrites only when removeAll changed something; ids that were never noted leave
                // the file untouched.
                if (ids.removeAll(deja)) recopier(preuve)
            } finally {
                preuve.invalider()
            }
        }
    }

    /** Remet tout à zéro, carnet compris. */
    fun oublier() {
        val verrou = Verrous.EFFACEES
        synchronized(verrou) {
            val preuve = Pris.creer(verrou)
            try {
                ids.clear()
                recopier(preuve)
            } finally {
                preuve.invalider()
            }
        }
    }

    val taille: Int
        get() {
            val verrou = Verrous.EFFACEES
            return synchronized(verrou) {
                val preuve = Pris.creer(verrou)
                try {
                    ids.size
                } finally {
                    preuve.invalider()
                }
            }
        }

    /**
     * Une copie des identifiants notés.
     */
    fun tous(): Set<Long> {
        val verrou = Verrous.EFFACEES
        return synchronized(verrou) {
            val preuve = Pris.creer(verrou)
            try {
                // A copy, so callers can iterate over it without the lock.
                HashSet(ids)
            } finally {
                preuve.invalider()
            }
        }
    }
}
