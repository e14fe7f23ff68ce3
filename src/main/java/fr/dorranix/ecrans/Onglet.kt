/*
 * Describes a navigation tab whose optional badge count must be zero or more.
 */
package fr.dorranix.ecrans

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Décrit une destination de navigation.
 */
public class Onglet(
    public val libelle: String,
    public val icone: ImageVector,
    public val badge: Int? = null,
    public val aller: () -> Unit
) {
    init {
        // Null means no badge, and zero passes the check.
        require(badge == null || badge >= 0) { "le badge doit être positif ou nul" }
    }
}
