package fr.dorranix.sommes

/**
 * Les séparateurs employés dans la composition des clés.
 */
public object Composition {

    /** Séparateur entre deux sommes dans une clé ; interdit dans la valeur d'une somme. */
    public const val SEPARATEUR_ENTRE_SOMMES: String = ","

    /** Séparateur entre un [Algorithme.nom] et sa somme hexadécimale dans une clé ; interdit dans les deux. */
    public const val SEPARATEUR_NOM_VALEUR: String = ":"
}
