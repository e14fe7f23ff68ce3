package fr.dorranix.sommes

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Un algorithme de hachage pouvant servir de clé de contenu.
 *
 * [nom] est l'identifiant utilisé dans les clés (par exemple `sha256`). [nomJava] est le nom du [java.security.MessageDigest] associé.
 *
 * On obtient un algorithme par [nomme], qui refuse un nom déjà attribué sauf avec le même nom Java. Les instances sont comparées par égalité de [nom] et [nomJava].
 *
 * Les instances sont immuables et partageables entre threads.
 */
public class Algorithme private constructor(

    /** Identifiant de l'algorithme (`sha256`, `sha512`, ...). Seules les lettres minuscules ASCII, les chiffres, le trait d'union et le trait de soulignement sont autorisés, le premier caractère étant une lettre. */
    public val nom: String,

    /** Nom accepté par [java.security.MessageDigest.getInstance]. */
    public val nomJava: String,

    ) {

    /** `true` si [autre] est un algorithme de mêmes [nom] et [nomJava]. */
    override fun equals(autre: Any?): Boolean = autre is Algorithme && autre.nom == nom && autre.nomJava == nomJava

    /**
     * Combines the same two fields as equals.
     */
    override fun hashCode(): Int = nom.hashCode() * 31 + nomJava.hashCode()

    override fun toString(): String = nom

    public companion object {

        /** Forme acceptée pour un nom d'algorithme, minuscules ASCII uniquement. */
        private val formeDuNom = Regex("[a-z][a-z0-9_-]*")

        /**
         * Keep above SHA256 and SHA512: companion properties initialise in order, and nomme reads
         * this map and formeDuNom.
         */
        private val parNom = ConcurrentHashMap<String, Algorithme>()

        /** SHA-256. */
        public val SHA256: Algorithme = nomme("sha256", "SHA-256")

        /** SHA-512. */
        public val SHA512: Algorithme = nomme("sha512", "SHA-512")

        /** Les algorithmes déclarés par défaut. */
        public val CONNUS: List<Algorithme> = Collections.unmodifiableList(listOf(SHA256, SHA512))

        /**
         * Déclare (ou retrouve) l'algorithme de nom [nom] associé à [nomJava].
         *
         * @throws IllegalArgumentException si [nom] est mal formé ou déjà attribué à un autre [nomJava].
         * @throws java.security.NoSuchAlgorithmException si aucun provider de la JVM ne connaît [nomJava].
         */
        @JvmStatic
        @Throws(NoSuchAlgorithmException::class)
        public fun nomme(nom: String, nomJava: String): Algorithme {
            // The name goes into keys, so this shape keeps out the ':' and ',' separators and any
            // uppercase.
            require(formeDuNom.matches(nom)) { "nom d'algorithme invalide : $nom" }
            // Called only for its NoSuchAlgorithmException, so an unknown Java name fails before
            // anything is registered.
            MessageDigest.getInstance(nomJava)
            // computeIfAbsent is atomic, so concurrent calls with the same name share one instance
            // and the first Java name wins.
            val algorithme = parNom.computeIfAbsent(nom) { Algorithme(nom, nomJava) }
            // Rejects a name already bound to a different Java name; the same pair returns the
            // existing instance.
            require(algorithme.nomJava == nomJava) {
                "$nom désigne déjà ${algorithme.nomJava}, pas $nomJava"
            }
            return algorithme
        }

        /** L'algorithme nommé [nom] s'il a été déclaré par [nomme], sinon `null`. */
        internal fun trouver(nom: String): Algorithme? = parNom[nom]
    }
}
