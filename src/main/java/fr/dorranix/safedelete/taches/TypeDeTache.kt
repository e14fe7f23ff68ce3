package fr.dorranix.safedelete.taches

/** Ce que la tâche FAIT SUR LES FICHIERS DE L'UTILISATEUR, ou représente. */
enum class TypeDeTache { SCAN_LOCAL, RELEVE, SUPPRESSION }
