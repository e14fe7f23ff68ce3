package fr.dorranix.sommes

import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Collections

/**
 * La lecture et le hachage d'un flux dans le même mouvement, en vérifiant que le flux fait exactement la taille annoncée.
 */
public object Hachage {

    /** Taille des lots lus dans le flux. */
    private const val TAILLE_LOT = 1024 * 1024

    /** Les octets en hexadécimal minuscule. */
    @Throws(IOException::class)
    public fun hex(octets: ByteArray): String = octets.joinToString("") { "%02x".format(it) }

    /**
     * La somme du flux selon [algorithme].
     *
     * @throws IllegalArgumentException si [tailleAnnoncee] est négative.
     * @throws LectureIncomplete si le flux ne fait pas exactement [tailleAnnoncee] octets.
     */
    @Throws(LectureIncomplete::class, IOException::class, NoSuchAlgorithmException::class)
    public fun somme(
        flux: InputStream,
        tailleAnnoncee: Long,
        algorithme: Algorithme = Algorithme.SHA256,
    ): String = sommes(flux, tailleAnnoncee, listOf(algorithme)).getValue(algorithme.nom)

    /**
     * Les sommes du flux selon chacun des [algorithmes], en une seule lecture.
     *
     * @throws IllegalArgumentException si [tailleAnnoncee] est négative, si [algorithmes] est vide ou en répète un.
     * @throws LectureIncomplete si le flux ne fait pas exactement [tailleAnnoncee] octets.
     */
    @Throws(LectureIncomplete::class, IOException::class, NoSuchAlgorithmException::class)
    public fun sommes(
        flux: InputStream,
        tailleAnnoncee: Long,
        algorithmes: List<Algorithme>,
    ): Map<String, String> {

        require(tailleAnnoncee >= 0L) { "taille annoncée négative : $tailleAnnoncee" }
        val demandés = algorithmes.toList()
        require(demandés.isNotEmpty()) { "aucun algorithme demandé" }
        // The result map is keyed by name, so a repeated name would make two entries collide.
        require(demandés.map { it.nom }.distinct().size == demandés.size) {
            "un nom d'algorithme ne peut être demandé qu'une fois"
        }
        // Un MessageDigest par algorithme, tous nourris des mêmes lots.
        val digesters = demandés.map { it to MessageDigest.getInstance(it.nomJava) }
        // A single 1 MiB buffer, reused for every read and shared by all digests.
        val lot = ByteArray(TAILLE_LOT)
        var lus = 0L
        while (true) {
            val n = flux.read(lot)
            if (n < 0) break
            if (n == 0) {
                // Aucun octet rendu : on lit un seul octet pour distinguer la fin du flux.
                val b = flux.read()
                if (b < 0) break
                // Here lus never exceeds the announced size, so an extra byte is an overflow only
                // once they are equal.
                if (lus == tailleAnnoncee) throw LectureIncomplete("${lus + 1} octets lus pour $tailleAnnoncee annoncés")
                // Every digest receives the same bytes in the same order, so each sum covers the
                // same content.
                digesters.forEach { (_, digester) -> digester.update(b.toByte()) }
                lus += 1
                continue
            }
            // Compare le lot lu à la taille restante plutôt que d'additionner, pour ne jamais déborder.
            if (n > tailleAnnoncee - lus) throw LectureIncomplete("${lus + n} octets lus pour $tailleAnnoncee annoncés")
            // After the check above, lus stays at most tailleAnnoncee.
            lus += n
            digesters.forEach { (_, digester) -> digester.update(lot, 0, n) }
        }
        // Catches a short stream, for example 7 bytes read for 10 announced.
        if (lus != tailleAnnoncee) throw LectureIncomplete("$lus octets lus pour $tailleAnnoncee annoncés")
        // Keys are algorithm names, which is why each name may be requested only once.
        return Collections.unmodifiableMap(
            digesters.associate { (algorithme, digester) -> algorithme.nom to hex(digester.digest()) }
        )
    }

    /**
     * Le flux a fourni plus ou moins d'octets que la taille annoncée.
     */
    public class LectureIncomplete(message: String) : Exception(message)
}
