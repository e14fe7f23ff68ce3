package fr.dorranix.safedelete.empreintes

import fr.dorranix.safedelete.constantes.Condensats.ALGORITHME
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Le hachage des fichiers, sans dépendance à Android.
 */
object Empreintes {
    /**
     * The file is read in 1 MiB chunks, so memory stays bounded whatever the file size.
     */
    private const val TAILLE_LOT = 1024 * 1024

    /**
     * Hache un flux fini de bout en bout et renvoie le condensat seul.
     *
     * @throws LectureIncomplete si le nombre d'octets lus diffère de [tailleAnnoncee].
     * @throws CondensatDegenere si le condensat est celui d'un contenu dégénéré.
     */
    @Throws(CondensatDegenere::class, LectureIncomplete::class, IOException::class, NoSuchAlgorithmException::class)
    fun sha256(flux: InputStream, tailleAnnoncee: Long): String {
        val registre = MessageDigest.getInstance(ALGORITHME)
        val lot = ByteArray(TAILLE_LOT)
        var lus = 0L
        while (true) {
            val n = flux.read(lot)
            // Only -1 ends the loop; a read of zero bytes just goes round again.
            if (n < 0) break
            lus += n
            registre.update(lot, 0, n)
        }
        // The check runs after the stream is fully read, so both a shorter and a longer stream are
        // rejected.
        if (lus != tailleAnnoncee) {
            throw LectureIncomplete("$lus octets lus pour $tailleAnnoncee annoncés")
        }
        val condensat = hex(registre.digest())
        // Empty content and 512, 4096 or 65536 zero bytes all give known digests, and are refused.
        if (condensat in degeneres) throw CondensatDegenere("condensat d'un contenu dégénéré")
        return condensat
    }

    /**
     * Two lowercase hex digits per byte, so a 32-byte SHA-256 digest gives 64 characters.
     */
    fun hex(octets: ByteArray): String = octets.joinToString("") { "%02x".format(it) }

    /**
     * Condensats de contenus dégénérés (vides ou remplis de zéros) : identiques
     * d'un fichier à l'autre, ils uniraient n'importe quels fichiers comme des jumeaux.
     */
    private val degeneres by lazy {
        listOf(
            ByteArray(0), ByteArray(512), ByteArray(4096), ByteArray(65536),
        ).map { hex(MessageDigest.getInstance(ALGORITHME).digest(it)) }.toSet()
    }

    class LectureIncomplete(message: String) : Exception(message)
    class CondensatDegenere(message: String) : Exception(message)
}
