package fr.dorranix.attestation

/**
 * File d'elements « a consulter » aupres de l'oracle, dedupliquee par cle et bornable.
 *
 * Generique : les elements peuvent porter ce que tu veux (un message, un contact, un identifiant
 * seul...). Deposer une cle deja en attente, meme avec de nouvelles donnees, ne fait rien : c'est
 * la premiere demande qui gagne. Pour qu'une nouvelle version remplace la precedente, utilise
 * [remplacer].
 */
class AConsulter<T> {

    /**
     * Insertion order is what makes prendre hand back the oldest first. Putting a key that is
     * already present keeps its original place, so remplacer does not move an element to the back.
     */
    private val enAttente = linkedMapOf<String, T>()

    /** Combien d'elements attendent. */
    val combien: Int get() = enAttente.size

    /**
     * Depose les elements, dans l'ordre, en ignorant ceux dont la cle est deja en attente (le
     * premier depot gagne). Renvoie vrai si au moins une cle nouvelle a ete ajoutee, sinon faux
     * (rien ne change).
     */
    fun deposer(elements: List<Pair<String, T>>): Boolean {
        var ajout = false
        for ((cle, valeur) in elements) {
            if (cle !in enAttente) {
                enAttente[cle] = valeur
                ajout = true
            }
        }
        return ajout
    }

    /**
     * Comme [deposer], mais remplace la valeur d'une cle deja en attente. Renvoie vrai si la
     * liste a change (nouvelle cle ou valeur differente).
     */
    fun remplacer(elements: List<Pair<String, T>>): Boolean {
        var change = false
        for ((cle, valeur) in elements) {
            // The containment test is needed as well because T may be nullable: a missing key and
            // a stored null both read as null.
            if (cle !in enAttente || enAttente[cle] != valeur) {
                enAttente[cle] = valeur
                change = true
            }
        }
        return change
    }

    /**
     * Enleve et renvoie au plus [combien] elements, dans l'ordre d'insertion (les plus anciens
     * d'abord).
     */
    fun prendre(combien: Int): List<Pair<String, T>> {
        if (combien <= 0) return emptyList()
        // The keys are copied before removal so the removes do not disturb the live view. For
        // example, with 5 waiting, prendre(2) returns the first 2 and leaves 3.
        val selection = enAttente.keys.take(combien).toList()
        // getValue cannot fail here, since every key comes from the map itself.
        val resultat = selection.map { cle -> cle to enAttente.getValue(cle) }
        for (cle in selection) enAttente.remove(cle)
        return resultat
    }

    /** Vide toute la file et renvoie le nombre d'elements retires. */
    fun vider(): Int {
        val nombre = enAttente.size
        enAttente.clear()
        return nombre
    }
}
