package fr.dorranix.safedelete.suppression

import java.util.Collections
import java.util.HashSet

/**
 * Trace en mémoire des identifiants MediaStore des médias effacés (jamais du contenu).
 *
 * [noter] à chaque effacement, [contains] pour l'écartement de l'inventaire,
 * [oublier] pour élaguer la trace.
 */
object Effacees {

    /** Appelé avec les identifiants nouvellement notés ; ses erreurs sont ignorées. */
    @Volatile
    var quandOnEfface: ((Set<Long>) -> Unit)? = null

    private val ids = Collections.synchronizedSet(HashSet<Long>())

    /** Vrai si [id] figure dans la trace. */
    fun contains(id: Long): Boolean = ids.contains(id)
    fun oublier(deja: Set<Long>): Boolean = ids.removeAll(deja)
    fun oublier() { ids.clear() }
    val taille: Int get() = ids.size
    /** Copie de la trace courante. */
    fun tous(): Set<Long> = synchronized(ids) { HashSet(ids) }
    fun noter(nouvelles: Set<Long>) {
        if (nouvelles.isEmpty()) return
        ids.addAll(nouvelles)
        // The IDs are stored before the callback runs, and its exceptions are swallowed, so a
        // failing listener does not interrupt noting.
        runCatching { quandOnEfface?.invoke(nouvelles) }
    }
}
