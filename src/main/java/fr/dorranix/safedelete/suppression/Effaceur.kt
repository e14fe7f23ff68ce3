package fr.dorranix.safedelete.suppression

import fr.dorranix.safedelete.modele.Media

/**
 * L'accès à la médiathèque dont l'effacement a besoin : supprimer un média et
 * relire sa taille.
 */
interface Effaceur {
    /** Nombre de lignes supprimées : `0` si rien n'a été supprimé. */
    fun supprimer(media: Media): Int

    /**
     * La taille actuelle du média. `null` : média introuvable, ou taille
     * illisible, y compris en cas d'erreur.
     */
    fun tailleCourante(media: Media): Long?
}
