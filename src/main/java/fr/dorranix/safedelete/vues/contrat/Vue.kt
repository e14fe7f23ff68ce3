package fr.dorranix.safedelete.vues.contrat

import androidx.compose.runtime.Composable

import fr.dorranix.ecrans.Fait
import fr.dorranix.ecrans.Rangee
import fr.dorranix.ecrans.Style
import fr.dorranix.safedelete.etat.avertissements

/** Un écran : son en-tête, ses éléments et leurs rangées, ses faits et ses actions. */
interface Vue {
    /** Titre neutre de l'écran entier. */
    val nom: String

    /** Libellé court de l'écran ; par défaut le [nom]. */
    val nomCourt: String get() = nom

    /** Vrai si la liste se remplit pendant un scan. */
    val laListeSeRemplitPendantUnScan: Boolean

    /** Le libellé du chiffre de l'écran ; rien par défaut. */
    fun chiffre(cadre: Cadre): String? = null

    /** Le compte de l'écran ; rien par défaut. */
    fun compte(cadre: Cadre): Int? = null

    /** Nombre de faits réservés ; aucun par défaut. */
    val faitsReserves: Int get() = 0

    /** Dit ce que montre l'écran. */
    fun entete(cadre: Cadre): String

    /** Les avertissements tirés de l'état du statut. */
    fun avertissements(cadre: Cadre): List<String> =
        cadre.statut.etat().avertissements(laListeSeRemplitPendantUnScan)

    /** Les faits affichés ; aucun par défaut. */
    fun faits(cadre: Cadre): List<Fait> = emptyList()

    /** Message quand la liste est vide ; null = rien à dire. */
    fun messageVide(cadre: Cadre): String? = null

    /** Nombre de lignes de l'en-tête ; aucune par défaut. */
    fun lignesDEntete(cadre: Cadre): Int = 0

    /**
     * element is one of the items from elements(cadre), passed back as Any, and each view casts it
     * to its own type.
     */
    fun rangee(cadre: Cadre, element: Any): Rangee

    /**
     * Any lets every view list its own item type; rangee must accept exactly what this returns.
     */
    fun elements(cadre: Cadre): List<Any>

    fun actions(cadre: Cadre): List<Action> = emptyList()

    /** Le formulaire propre à l'écran ; rien par défaut. */
    @Composable
    fun Formulaire(cadre: Cadre, style: Style) {}
}
