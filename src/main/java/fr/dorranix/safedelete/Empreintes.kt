package fr.dorranix.safedelete

import java.io.InputStream
import java.security.MessageDigest

/**
 * Le condensat SHA-256 d'un contenu ouvert par ContentResolver.
 */
object Empreintes {

    /**
     * 1 shl 20 = 1,048,576 bytes per read, in one buffer reused for the whole stream.
     */
    private const val TAILLE_LOT = 1 shl 20

    /**
     * Les condensats de contenus vides ou remplis de zéros (0, 512, 4096 et 65536 octets) :
     * un tel condensat ne prouve rien sur le contenu, [sha256] le refuse.
     */
    private val degeneres: Set<String> by lazy {
        // Built once, on first use, with a fresh MessageDigest for each content.
        listOf(ByteArray(0), ByteArray(512), ByteArray(4096), ByteArray(65536))
            .map { hex(MessageDigest.getInstance("SHA-256").digest(it)) }
            .toSet()
    }

    /** Les octets en hexadécimal : minuscules, deux chiffres chacun. */
    fun hex(octets: ByteArray): String =
        octets.joinToString("") { "%02x".format(it) }

    /** Le condensat du contenu exact, refusé si la lecture est incomplète ou dégénérée. */
    fun sha256(flux: InputStream, tailleAnnoncee: Long): String {
        val empreinte = MessageDigest.getInstance("SHA-256")
        val lot = ByteArray(TAILLE_LOT)
        var lus = 0L
        while (true) {
            // A read may fill less than the buffer, so only the first n bytes are hashed and
            // counted. The loop ends only on -1.
            val n = flux.read(lot)
            if (n < 0) break
            lus += n
            empreinte.update(lot, 0, n)
        }
        // On ne condense que ce qu'on a réellement lu : tout écart avec la taille annoncée échoue.
        if (lus != tailleAnnoncee) {
            throw LectureIncomplete("$lus octets lus pour $tailleAnnoncee annoncés")
        }
        val condensat = hex(empreinte.digest())
        // An empty file announced as 0 bytes passes the size check, but its digest is in
        // degeneres, so it still throws.
        if (condensat in degeneres) {
            throw CondensatDegenere("condensat d'un contenu dégénéré")
        }
        return condensat
    }

    /** Condensat d'un contenu dégénéré : aucune décision ne repose dessus. */
    class CondensatDegenere(message: String) : Exception(message)

    /** Nombre d'octets lus différent de la taille annoncée. */
    class LectureIncomplete(message: String) : Exception(message)
}
