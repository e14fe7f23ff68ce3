package fr.dorranix.safedelete.politique

/** L'empreinte d'une politique approuvée, présentée pour être comparée. */
@JvmInline
value class EmpreinteApprouvee(val valeur: String) {
    /** Vrai si l'empreinte est vide. */
    val estVide: Boolean get() = valeur.isBlank()
}
