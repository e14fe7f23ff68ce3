package fr.dorranix.safedelete.suppression

import fr.dorranix.safedelete.modele.Media

/**
 * La relecture LOCALE, juste avant d'effacer : le fichier est-il encore sur le
 * téléphone, dans l'état où le serveur l'a jugé ?
 */
fun interface RelectureLocale {
    /**
     * Relit le média désigné et rend son état actuel.
     */
    fun relire(media: Media): Media?
}
