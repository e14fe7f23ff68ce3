package fr.dorranix.ecrans

/**
 * Une ligne d'une page qui liste.
 */
class Rangee(
    val titre: String,
    val valeur: String? = null,
    val tonDuTitre: Ton = Ton.NEUTRE,
    details: List<Detail> = emptyList(),
    val bouton: String? = null,
    val actif: Boolean = true,
    val action: (() -> Unit)? = null,
    val identiteDAction: Any? = null,
    /** Un second bouton, toujours avec son action et son identité d'action. */
    val boutonSecondaire: String? = null,
    val actionSecondaire: (() -> Unit)? = null,
    val identiteDActionSecondaire: Any? = null,
    /** Vrai pour un titre de section, qui ne porte que son titre. */
    val estIntertitre: Boolean = false,
    /** Exigé par une coche ou une bascule. */
    val apercu: Any? = null,
    /** Le geste court qui ouvre la ligne. */
    val ouvrir: (() -> Unit)? = null,
    /** Null quand la ligne n'a pas de coche. */
    val cochee: Boolean? = null,
    /** Le geste qui bascule la ligne; exige un aperçu. */
    val basculer: (() -> Unit)? = null,
) {
    val details = details.copieFermee()

    init {
        // A button and its action identity come both or neither. The action itself may be absent
        // only while the button is inactive.
        require((bouton == null) == (identiteDAction == null)) {
            "un bouton et son identité d'action vont ensemble"
        }
        require(action == null || bouton != null) {
            "une action doit nommer son bouton"
        }
        require(!actif || bouton == null || action != null) {
            "un bouton actif doit porter son action"
        }
        require((boutonSecondaire == null) == (identiteDActionSecondaire == null)) {
            "un second bouton et son identité d'action vont ensemble"
        }
        require((boutonSecondaire == null) == (actionSecondaire == null)) {
            "un second bouton et son action vont ensemble"
        }
        // A tick needs a preview and a toggle gesture. A toggle in turn needs a preview and either
        // a tick or a short open gesture.
        require(cochee == null || (apercu != null && basculer != null)) {
            "une coche exige un aperçu et un geste de bascule"
        }
        require(basculer == null || (apercu != null && (cochee != null || ouvrir != null))) {
            "une bascule exige un aperçu et un geste court accessible"
        }
        // A section title must leave every other field at its default, actif included.
        require(!estIntertitre || (valeur == null && tonDuTitre == Ton.NEUTRE &&
            details.isEmpty() && bouton == null && actif && action == null &&
            identiteDAction == null && boutonSecondaire == null &&
            actionSecondaire == null && identiteDActionSecondaire == null &&
            apercu == null && ouvrir == null && cochee == null && basculer == null)) {
            "un intertitre ne peut porter que son titre"
        }
    }

    /**
     * Pose une première action avec son identité d'action.
     */
    fun avec(
        bouton: String,
        identiteDAction: Any,
        actif: Boolean = true,
        action: (() -> Unit)? = null,
    ): Rangee = recopie(
        bouton = bouton,
        actif = actif,
        action = action,
        identiteDAction = identiteDAction,
    )

    /**
     * Ajoute une seconde action.
     */
    fun etAussi(
        bouton: String,
        identiteDAction: Any,
        action: () -> Unit,
    ): Rangee = recopie(
        boutonSecondaire = bouton,
        actionSecondaire = action,
        identiteDActionSecondaire = identiteDAction,
    )

    /** Pose la coche et les gestes de la ligne dans une liste. */
    fun enListe(
        cochee: Boolean? = null,
        ouvrir: (() -> Unit)? = null,
        basculer: (() -> Unit)? = null,
    ): Rangee = recopie(cochee = cochee, ouvrir = ouvrir, basculer = basculer)

    /**
     * Every builder goes through here, so the checks above run again and throw on a bad
     * combination. Fields not listed are carried over unchanged. Arguments follow constructor
     * order by position. Builders pass their own defaults: avec(bouton, id) with no action must
     * set actif to false or it throws, and enListe clears any gesture it is not given.
     */
    private fun recopie(
        bouton: String? = this.bouton,
        actif: Boolean = this.actif,
        action: (() -> Unit)? = this.action,
        identiteDAction: Any? = this.identiteDAction,
        boutonSecondaire: String? = this.boutonSecondaire,
        actionSecondaire: (() -> Unit)? = this.actionSecondaire,
        identiteDActionSecondaire: Any? = this.identiteDActionSecondaire,
        cochee: Boolean? = this.cochee,
        ouvrir: (() -> Unit)? = this.ouvrir,
        basculer: (() -> Unit)? = this.basculer,
    ): Rangee = Rangee(
        titre,
        valeur,
        tonDuTitre,
        details,
        bouton,
        actif,
        action,
        identiteDAction,
        boutonSecondaire,
        actionSecondaire,
        identiteDActionSecondaire,
        estIntertitre,
        apercu,
        ouvrir,
        cochee,
        basculer,
    )

    /**
     * The defaults satisfy the section-title check above.
     */
    companion object {
        /** Un titre de section qui ne porte que son titre. */
        fun intertitre(titre: String): Rangee = Rangee(titre = titre, estIntertitre = true)
    }
}
