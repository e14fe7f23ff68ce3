package fr.dorranix.ecrans

import androidx.compose.runtime.Composable

/**
 * Ce que la façade montre d'un écran.
 *
 * Pour une page qui liste, [cle] donne l'identité d'une entrée et [rangee] sait
 * la montrer.
 */
class Page<E>(
    val titre: String,
    val sousTitre: String? = null,
    /** Une commande qui accompagne le titre. */
    val actionDuTitre: Plaque? = null,
    val quitter: (() -> Unit)? = null,
    bandeaux: List<Bandeau> = emptyList(),
    groupes: List<GroupeDeChoix> = emptyList(),
    val chiffre: String? = null,
    /** L'en-tête de la page, vide s'il n'y en a pas. */
    val entete: String = "",
    /** Le nombre de lignes réservées à l'en-tête, jamais négatif. */
    val lignesDEntete: Int = 0,
    avertissements: List<String> = emptyList(),
    faits: List<Fait> = emptyList(),
    /** Le nombre de faits réservés, jamais négatif. */
    val faitsReserves: Int = 0,
    plaques: List<Plaque> = emptyList(),
    val formulaire: (@Composable () -> Unit)? = null,
    elements: List<E> = emptyList(),
    val cle: (E) -> String? = { null },
    val rangee: (E) -> Rangee =
        { error("une page qui liste doit dire comment") },
    /** Le message montré à la place d'une liste vide. */
    val messageVide: String? = null,
    val rafraichir: (() -> Unit)? = null,
    val enRafraichissement: Boolean = false,
    val travailEnCours: Boolean = false,
) {
    // Each list below is exposed as copieFermee returns it. The constructor parameters of the same
    // names are not kept as properties.
    val bandeaux = bandeaux.copieFermee()

    val groupes = groupes.copieFermee()

    /** Au plus deux avertissements. */
    val avertissements = avertissements.copieFermee()

    val faits = faits.copieFermee()
    val plaques = plaques.copieFermee()
    val elements = elements.copieFermee()

    init {
        // Both reserves may be zero. A negative one makes construction throw
        // IllegalArgumentException, so no Page holds one.
        require(lignesDEntete >= 0) { "la réserve d'entête doit être positive ou nulle" }
        require(faitsReserves >= 0) { "la réserve de faits doit être positive ou nulle" }
        // This checks the stored list, not the parameter. A third warning makes construction
        // throw.
        require(this.avertissements.size <= 2) {
            "la page ne peut montrer que 2 avertissements"
        }
    }
}
