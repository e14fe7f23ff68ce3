package fr.dorranix.safedelete.taches

/**
 * Une ligne du panneau des traitements en cours.
 *
 * @property cle            Identifiant stable tant que la tâche existe : c'est par lui qu'on s'adresse
 *                          à une tâche précise quand la liste bouge.
 * @property type           La nature de la tâche.
 * @property libelle        Le nom de la tâche affiché à l'utilisateur.
 * @property etat           Où en est la tâche.
 * @property voie           D'où vient la tâche.
 * @property perimetre      Ce que la tâche touche.
 * @property detail         Une explication lisible de la tâche.
 * @property attend         Ce que la tâche attend, s'il y a lieu.
 * @property fait           Ce que la tâche fait.
 * @property actions        Les gestes que cette tâche autorise.
 */
data class Tache(
    val cle: String,
    val type: TypeDeTache,
    val libelle: String,
    val etat: EtatDeTache,
    val voie: Voie,
    val perimetre: Perimetre = Perimetre.Rien,
    val detail: String = "",
    val attend: String? = null,
    val fait: String = "",
    val actions: List<GesteDeTache> = emptyList(),
)
