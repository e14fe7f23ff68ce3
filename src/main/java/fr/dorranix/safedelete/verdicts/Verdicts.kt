package fr.dorranix.safedelete.verdicts

import android.util.Log
import fr.dorranix.attestation.Avis
import fr.dorranix.attestation.Registre
import fr.dorranix.safedelete.magasin.Effacees
import fr.dorranix.safedelete.verrous.Verrous
import fr.dorranix.verrous.Pris
import org.json.JSONObject

/**
 * Registre en mémoire des verdicts reçus du serveur, indexés par id de média.
 *
 * Chaque accès au registre se fait sous le verrou [Verrous.VERDICTS], avec une [Pris] invalidée
 * à la sortie.
 */
object Verdicts {
    /**
     * Keys are media ids turned into strings, so every Long id goes through toString before
     * reaching the registry.
     */
    private val registre = Registre<Verdict>()

    /**
     * Appelé après chaque changement effectif du registre ; un échec de l'abonné est
     * journalisé.
     */
    @Volatile
    var quandLesVerdictsChangent: (() -> Unit)? = null

    private fun publier() {
        // runCatching catches any Throwable from the subscriber, so a failing subscriber never
        // makes a registry change throw.
        runCatching { quandLesVerdictsChangent?.invoke() }
            .onFailure { Log.e("safedelete", "abonné en échec sur quandLesVerdictsChangent", it) }
    }

    /** Dernière politique connue. */
    @Volatile
    var politique: JSONObject? = null

    /**
     * Dernière réponse du serveur ; toute affectation, y compris à null, met à jour
     * [reponseRecueA].
     */
    @Volatile
    var reponse: JSONObject? = null
        set(valeur) {
            field = valeur
            reponseRecueA = InstantDeReception(System.currentTimeMillis())
        }

    /**
     * Instant de la dernière affectation de [reponse] ; [InstantDeReception.JAMAIS] tant qu'il
     * n'y en a pas eu.
     */
    @Volatile
    var reponseRecueA: InstantDeReception = InstantDeReception.JAMAIS
        private set

    /**
     * Dépose un lot de verdicts, hors médias déjà effacés, puis publie s'il y a eu changement.
     */
    fun deposer(lot: List<Verdict>) {
        // Filtering happens outside the lock. A lot with nothing left takes no lock and publishes
        // nothing.
        val lotFiltre = lot.filter { !Effacees.contains(it.media.id) }
        if (lotFiltre.isEmpty()) return
        val verrou = Verrous.VERDICTS
        // A null result means the registry did not change.
        val changement = synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                registre.deposer(lotFiltre.map { Avis(it.media.id.toString(), it, it.obtenuA) })
            } finally {
                // The Pris is invalidated in finally, so it ends even when the registry throws.
                pris.invalider()
            }
        }
        // Publishing happens after leaving the lock, so the subscriber never runs while VERDICTS
        // is held.
        if (changement != null) publier()
    }

    /** Retire des ids du registre, puis publie s'il y a eu changement. */
    fun retirer(ids: Set<Long>) {
        if (ids.isEmpty()) return
        val verrou = Verrous.VERDICTS
        synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                registre.retirer(ids.map { it.toString() }.toSet())
            } finally {
                pris.invalider()
            }
        } ?: return
        publier()
    }

    /** Élague le registre d'après [connus], puis publie s'il y a eu changement. */
    fun elaguer(connus: Set<Long>) {
        // There is no early return here: an empty connus is passed to the registry as it is.
        val verrou = Verrous.VERDICTS
        synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                registre.elaguer(connus.map { it.toString() }.toSet())
            } finally {
                pris.invalider()
            }
        } ?: return
        publier()
    }

    /** Vide le registre, puis publie s'il y a eu changement. */
    fun vider() {
        val verrou = Verrous.VERDICTS
        synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                registre.vider()
            } finally {
                pris.invalider()
            }
        } ?: return
        publier()
    }

    /** Tous les verdicts du registre. */
    fun tous(): List<Verdict> {
        val verrou = Verrous.VERDICTS
        return synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                registre.tous()
            } finally {
                pris.invalider()
            }
        }
    }

    /** États des sources du verdict de [id], ou null sans verdict. */
    fun etatsDe(id: Long): List<EtatDeSource>? {
        val verrou = Verrous.VERDICTS
        return synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                registre.de(id.toString())?.etats
            } finally {
                pris.invalider()
            }
        }
    }

    /** Ids des verdicts obtenus depuis [instant]. */
    fun couvertsDepuis(instant: Long): Set<Long> {
        val verrou = Verrous.VERDICTS
        return synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                // Keys that do not parse as a Long are left out of the result.
                registre.obtenusDepuis(instant).mapNotNull { it.toLongOrNull() }.toSet()
            } finally {
                pris.invalider()
            }
        }
    }

    /** Nombre d'entrées du registre. */
    val combien: Int
        get() {
            val verrou = Verrous.VERDICTS
            return synchronized(verrou) {
                val pris = Pris.creer(verrou)
                try {
                    registre.combien
                } finally {
                    pris.invalider()
                }
            }
        }

    /** Vrai si les ids connus du registre sont exactement [ids]. */
    fun couvreExactement(ids: Set<Long>): Boolean {
        val verrou = Verrous.VERDICTS
        return synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                // The sets are compared as strings, so {42L} matches only the key "42". Order does
                // not matter, but both sets must hold exactly the same keys.
                registre.connus() == ids.mapTo(HashSet()) { it.toString() }
            } finally {
                pris.invalider()
            }
        }
    }

    /** Instant d'obtention du plus ancien verdict, ou null. */
    fun plusAncien(): Long? {
        val verrou = Verrous.VERDICTS
        return synchronized(verrou) {
            val pris = Pris.creer(verrou)
            try {
                registre.plusAncien()
            } finally {
                pris.invalider()
            }
        }
    }
}
