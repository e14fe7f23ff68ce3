package fr.dorranix.safedelete.scan

import fr.dorranix.safedelete.modele.Media

/** Lecture de la médiathèque : la liste des médias, puis les condensats de chacun. */
interface LectureDeLaMediatheque {
  /** La liste des médias : `null` si elle est illisible. */
  fun lister(): List<Media>?

  /** Le média accompagné de ses condensats : `null` si illisible. */
  fun condensats(media: Media): Media?
}
