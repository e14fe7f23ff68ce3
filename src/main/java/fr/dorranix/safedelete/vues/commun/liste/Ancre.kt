package fr.dorranix.safedelete.vues.commun.liste

import android.util.Log
import android.widget.ListView

/**
 * La mémoire du point de lecture d'une liste.
 *
 * On retient l'identifiant de la tête visible, son décalage en
 * pixels, et jusqu'à 50 identifiants qui la suivent : si la tête a
 * disparu, on se repose sur le premier suivant encore présent. Le
 * journal dit où l'on s'est posé.
 */
class Ancre(private val liste: ListView, private val journal: String) {

    private var cible: Long? = null
    private var decalage = 0
    private var suivants = emptyList<Long>()

    /** Garde le point de lecture courant (hors entêtes). */
    fun noter(courants: List<Long>) {
        // Header rows are subtracted to get an index into the ids. A header at the top, or too few
        // ids, clears the anchor.
        val rang = liste.firstVisiblePosition - liste.headerViewsCount
        if (rang < 0 || rang >= courants.size) {
            cible = null
            suivants = emptyList()
            return
        }
        cible = courants[rang]
        // The offset is the first child's top, usually zero or negative when the head row is
        // partly scrolled off.
        decalage = liste.getChildAt(0)?.top ?: 0
        // Les suivants servent de points d'ancrage si l'élément
        // lui-même a disparu.
        suivants = courants.drop(rang + 1).take(50)
        Log.i(journal, "ancre notée : rang=$rang id=${courants[rang]} decalage=$decalage taille=${courants.size}")
    }

    /**
     * Ramène, au prochain passage de la file de la liste, le
     * défilement à la cible ou, à défaut, au premier suivant présent.
     * Renvoie le résultat de [ListView.post].
     */
    fun restaurer(courants: () -> List<Long>): Boolean = liste.post {
        // Fields are read when the posted block runs, so a later call to noter before that decides
        // where the list lands.
        val cible = this@Ancre.cible ?: return@post
        val ids = courants()
        var rang = ids.indexOf(cible)
        if (rang < 0) {
            // Points d'ancrage : le premier suivant présent.
            val position = HashMap<Long, Int>(ids.size)
            // putIfAbsent keeps the first index of a repeated id.
            ids.forEachIndexed { i, id -> position.putIfAbsent(id, i) }
            // Successors are tried in their saved order, so the nearest one still present wins.
            rang = suivants.firstNotNullOfOrNull { position[it] } ?: -1
        }
        Log.i(
            journal,
            "ancre restaurée : cible=$cible rang=$rang taille=${ids.size} decalage=$decalage"
        )
        // If neither the target nor any successor is found, the scroll position is left as is.
        if (rang >= 0) {
            liste.setSelectionFromTop(
                rang + liste.headerViewsCount, decalage
            )
        }
    }
}
