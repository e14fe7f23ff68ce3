package fr.dorranix.sommes

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Les clés de contenu : un mapping nom d'algorithme vers somme hexadécimale, trié et composé en une chaîne stable. Les séparateurs sont ceux de Composition.
 */
public object Cle {

    /** Forme acceptée pour un nom d'algorithme, minuscules ASCII uniquement. */
    private val formeDuNom = Regex("[a-z][a-z0-9_-]*")

    /** Une somme en hexadécimal minuscule, comme celles que produit Hachage. */
    private val formeHexadecimale = Regex("[0-9a-f]+")

    /**
     * Compose la clé d'un contenu à partir des sommes de ses algorithmes.
     *
     * @throws SommeDegeneree si aucune somme n'est donnée ou si une somme est celle d'un contenu dégénéré.
     * @throws SommeMalFormee si un nom est mal formé, répété ou inconnu, ou si une somme n'a pas la forme d'une somme de cet algorithme.
     */
    @Throws(SommeDegeneree::class, SommeMalFormee::class, NoSuchAlgorithmException::class, IOException::class)
    public fun de(sommes: Map<String, String>): String {
        // Verification requires a declared algorithm, so estDegeneree below never takes its
        // unknown-algorithm branch here.
        val normalisées = normaliser(copier(sommes), vérifier = true)
        // An empty map composes to an empty string, which is refused rather than used as a key.
        if (normalisées.isEmpty()) throw SommeDegeneree("aucune somme")
        for ((nom, valeur) in normalisées) {
            if (estDegeneree(nom, valeur)) throw SommeDegeneree("somme d'un contenu dégénéré ($nom)")
        }
        return composer(normalisées)
    }

    /**
     * Compose une clé sans exiger d'algorithmes connus ni vérifier la forme des sommes.
     *
     * @throws SommeMalFormee si un nom est mal formé ou répété, ou si une valeur contient un séparateur.
     */
    @Throws(SommeMalFormee::class)
    public fun composer(sommes: Map<String, String>): String =
        composer(normaliser(copier(sommes), vérifier = false))

    /**
     * `true` si [valeur] est, selon l'algorithme nommé [nomDAlgorithme], la somme d'un contenu de zéros de 0, 512, 4096 ou 65536 octets.
     *
     * `false` si l'algorithme n'est pas déclaré.
     */
    @Throws(NoSuchAlgorithmException::class, IOException::class)
    public fun estDegeneree(nomDAlgorithme: String, valeur: String): Boolean {
        val algorithme = Algorithme.trouver(nomDAlgorithme) ?: return false
        // Lowercasing lets uppercase hex match the lowercase output of Hachage.hex.
        return valeur.lowercase() in degenerees(algorithme)
    }

    private fun copier(sommes: Map<String, String>): List<Pair<String, String>> =
        sommes.entries.map { entrée -> entrée.key to entrée.value }

    @Throws(SommeMalFormee::class)
    private fun normaliser(
        sommes: List<Pair<String, String>>, vérifier: Boolean,
    ): List<Pair<String, String>> {
        val vus = HashSet<String>(sommes.size)
        return sommes.map { (nom, valeur) ->
            require(formeDuNom.matches(nom)) { throw SommeMalFormee("nom d'algorithme invalide : $nom") }
            require(vus.add(nom)) { throw SommeMalFormee("algorithme répété : $nom") }
            if (vérifier) require(Algorithme.trouver(nom) != null) {
                throw SommeMalFormee("algorithme inconnu : $nom")
            }
            val minuscules = valeur.lowercase()
            if (vérifier) {
                val algorithme = Algorithme.trouver(nom)!!
                // Two hex characters per byte, for example SHA-256 gives 32 bytes, so 64
                // characters.
                val longueur = MessageDigest.getInstance(algorithme.nomJava).digestLength * 2
                // A digestLength of 0 gives a length of 0, which makes every value for that
                // algorithm rejected.
                require(longueur > 0 && minuscules.length == longueur &&
                    formeHexadecimale.matches(minuscules)) {
                    throw SommeMalFormee("somme mal formée pour $nom")
                }
            }
            // Checked even without verification, since composer accepts free values; these
            // are the Composition separators.
            require(Composition.SEPARATEUR_NOM_VALEUR !in minuscules && Composition.SEPARATEUR_ENTRE_SOMMES !in minuscules) {
                throw SommeMalFormee("valeur de somme invalide pour $nom")
            }
            nom to minuscules
        }
    }

    /**
     * Sorting makes the key independent of map iteration order, for example {b=2, a=1} gives
     * "a:1,b:2".
     */
    private fun composer(sommes: List<Pair<String, String>>): String =
        sommes.map { (nom, valeur) -> "$nom${Composition.SEPARATEUR_NOM_VALEUR}$valeur" }
            .sorted()
            .joinToString(Composition.SEPARATEUR_ENTRE_SOMMES)

    /** Sommes, selon [algorithme], des contenus de zéros de 0, 512, 4096 et 65536 octets. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun degenerees(algorithme: Algorithme): Set<String> {
        // The digests are recomputed on every call, including that of the empty array.
        return listOf(0, 512, 4096, 65536)
            .map { taille -> Hachage.hex(MessageDigest.getInstance(algorithme.nomJava).digest(ByteArray(taille))) }
            .toSet()
    }
}
