package fr.dorranix.safedelete.vues.contrat

import androidx.compose.ui.graphics.Color
import fr.dorranix.safedelete.modele.Media

/**
 * L'élément commun des vues : un titre, une valeur, et des détails en dessous,
 * avec jusqu'à deux boutons d'action.
 */
public class Rangee(
    public val titre: String,
    public val valeur: String? = null,
    public val teinteDuTitre: Color? = null,
    public val details: List<Detail> = emptyList(),
    public val bouton: String? = null,
    public val actif: Boolean = true,
    public val action: (() -> Unit)? = null,
    /** Un second bouton, posé à droite du premier. */
    public val boutonSecondaire: String? = null,
    public val actionSecondaire: (() -> Unit)? = null,
    /** Une rangée-séparateur (en-tête de section), qui nomme un bloc de la liste. */
    public val estSection: Boolean = false,
    /** L'aperçu propre à la rangée. Nul par défaut. */
    public val media: Media? = null,
) {
    /** Copie avec un bouton d'action. */
    public fun avec(bouton: String, actif: Boolean = true, action: (() -> Unit)? = null):
        Rangee = Rangee(titre, valeur, teinteDuTitre, details, bouton, actif, action,
            boutonSecondaire, actionSecondaire, estSection, media)

    /** Copie avec un second bouton d'action, posé à droite du premier. */
    public fun etAussi(bouton: String, action: () -> Unit): Rangee =
        Rangee(titre, valeur, teinteDuTitre, details, this.bouton, actif, this.action,
            bouton, action, estSection, media)

    /**
     * A section header carries only its title: no value, details, buttons, actions or media, and
     * actif stays true. Because avec and etAussi both pass estSection through to the copy, adding
     * a button to a section produces a row that is still marked as a section.
     */
    public companion object {
        /** Un en-tête de section : nomme un bloc de la liste. */
        public fun section(titre: String): Rangee =
            Rangee(titre = titre, estSection = true)
    }
}
