package fr.dorranix.safedelete.logique.modele

/**
 * La façon de désigner un fichier qui vit sur l'appareil.
 */
@JvmInline
value class RéférenceLocale(val valeur: String)
