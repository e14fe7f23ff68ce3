package fr.dorranix.ecrans

/** Un **ton** : l'humeur d'un état. L'habillage le rend à sa façon. */
enum class Ton { NEUTRE, DISCRET, VA_BIEN, A_REGARDER, NE_VA_PAS }
