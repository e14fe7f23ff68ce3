package fr.dorranix.ecrans

/**
 * Identifie un nœud logique d'une liste pour qu'une fenêtre consommatrice puisse le convertir en
 * clé de composition stable.
 */
public object ClesDeListe {
    public const val CHAPEAU: String = "fr.dorranix.ecrans:chapeau"
    public const val VIDE: String = "fr.dorranix.ecrans:vide"

    /**
     * The separate identite and rang prefixes keep identity "3" distinct from rank 3.
     */
    public fun identite(valeur: String): String = "fr.dorranix.ecrans:identite:$valeur"

    public fun rang(valeur: Int): String = "fr.dorranix.ecrans:rang:$valeur"
}
