package fr.dorranix.safedelete

import android.content.Context
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.reglages.Reglages
import fr.dorranix.serveur.ServeurDeSecours
import fr.dorranix.sommes.Algorithme
import fr.dorranix.sommes.Hachage
import java.io.File
import java.util.Properties

/**
 * Le serveur de secours (politique de stubs/ : photos/nas et photos/nuage, deux copies) sur [donnees].
 * [avantChaqueRequete] peut retenir ses réponses, comme un réseau lent.
 */
class ServeurDEssai(private val donnees: File, private val avantChaqueRequete: () -> Unit = {}) {
    /** Ses réglages, relus à chaque requête. */
    val reglages = Properties().apply {
        setProperty("serveur.port", "0")
        setProperty("serveur.cle", "essai")
        setProperty("serveur.donnees", donnees.path)
    }
    private val serveur = ServeurDeSecours { avantChaqueRequete(); reglages }
    val base = "http://127.0.0.1:${serveur.demarrer()}"

    /** Les réglages de l'application pointent sur ce serveur. */
    fun regler(contexte: Context) = Reglages.ecrire(contexte, base, "essai")

    /** Pose [octets] sous [nom] chez chacune des [sources] (backends du crawler photos). */
    fun deposer(nom: String, octets: ByteArray, vararg sources: String) {
        for (source in sources) File(donnees, "photos/$source/$nom").apply { parentFile.mkdirs() }.writeBytes(octets)
    }

    fun retirer(nom: String, source: String) = File(donnees, "photos/$source/$nom").delete()

    fun arreter() = serveur.arreter()

    companion object {
        /** Le média [id] de ces octets, avec son condensat sha256. */
        fun media(id: Long, nom: String, octets: ByteArray) = Media(
            id, nom, octets.size.toLong(),
            condensats = Hachage.sommes(octets.inputStream(), octets.size.toLong(), listOf(Algorithme.SHA256)),
        )
    }
}
