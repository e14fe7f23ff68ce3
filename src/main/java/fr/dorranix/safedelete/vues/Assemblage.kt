/*
 * Builds the app's main screen from a Cadre. It picks the view for the current destination and
 * turns cadre.statut into a Page model: title, banners, filter and sort groups, action plaques and
 * rows. It also adds the tab bar, an optional bottom bar for deleting the selection and an
 * optional file sheet. The builders here only read statut, and every user action goes back through
 * callbacks on cadre.gestes. The only local state is the opened Media, which a row's open callback
 * sets and the sheet's close callback clears.
 */
package fr.dorranix.safedelete.vues

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import fr.dorranix.ecrans.Bandeau
import fr.dorranix.ecrans.Choix
import fr.dorranix.ecrans.Ecran
import fr.dorranix.ecrans.Ephemere
import fr.dorranix.ecrans.GroupeDeChoix
import fr.dorranix.ecrans.Onglet
import fr.dorranix.ecrans.Page
import fr.dorranix.ecrans.Plaque
import fr.dorranix.ecrans.Sens
import fr.dorranix.ecrans.Style
import fr.dorranix.safedelete.etat.Alerte
import fr.dorranix.safedelete.etat.Cause
import fr.dorranix.safedelete.etat.Destination
import fr.dorranix.safedelete.etat.Filtre
import fr.dorranix.safedelete.etat.Geste
import fr.dorranix.safedelete.etat.Obstacle
import fr.dorranix.safedelete.etat.Statut
import fr.dorranix.safedelete.etat.Tache
import fr.dorranix.safedelete.etat.Tri
import fr.dorranix.safedelete.format.Taille
import fr.dorranix.safedelete.modele.Media
import fr.dorranix.safedelete.vues.contrat.Action
import fr.dorranix.safedelete.vues.contrat.Cadre
import fr.dorranix.safedelete.vues.contrat.MessageDEtat
import fr.dorranix.safedelete.vues.contrat.Vue
import fr.dorranix.safedelete.vues.style.StyleNeon

/**
 * Composes the screen. messageDEtat is called only inside the ephemeral-message slot handed to
 * Ecran, never in this function's own body.
 */
@Composable
fun Assemblage(
    cadre: Cadre,
    alertes: List<Alerte>,
    messageDEtat: () -> MessageDEtat,
) {
    val statut = cadre.statut
    val vue = Vues.de(statut.destination)
    val vueDesFichiers = statut.destination == Destination.FICHIERS
    // A new StyleNeon is built only when the palette changes or when the screen moves into or out
    // of the files view.
    val style = remember(cadre.palette, vueDesFichiers) { StyleNeon(cadre.palette, vueDesFichiers) }
    // Alerts without a cause are skipped, and the set merges duplicates, so each cause is checked
    // once against the gestures' obstacles.
    val causesAnnoncees = buildSet {
        for (alerte in alertes) {
            val cause = alerte.cause
            if (cause != null) add(cause)
        }
    }
    val selection = statut.selection

    // Le fichier dont la fiche est ouverte, s’il y en a une.
    var modele by remember { mutableStateOf<Media?>(null) }

    // A row's open callback stores its Media here, which makes the file sheet below appear.
    val page = page(cadre, vue, alertes, causesAnnoncees, style) { modele = it }

    // The tab index comes from Vues.toutes, the same list onglets walks, so it matches the tab
    // order. The bottom bar exists only in the files view with a non-null selection, which may
    // still be empty.
    Ecran(
        page,
        style,
        {
            val etat = messageDEtat()
            // Whitespace-only text such as "  " counts as blank and gives an empty Ephemere.
            if (etat.texte.isBlank()) {
                Ephemere()
            } else {
                Ephemere(etat.texte, etat.duree, etat.identiteDEmission, etat.emisAMs)
            }
        },
        "version 0.62 (62) · release",
        { cause: Throwable -> Log.e("safedelete", "retour en haut interrompu", cause) },
        onglets(cadre),
        Vues.toutes.indexOf(statut.destination),
        if (selection != null && vueDesFichiers) {
            { BarreDeSelection(cadre, selection, causesAnnoncees, style) }
        } else {
            null
        },
        Triple(statut.destination, statut.filtre, statut.tri),
    )

    // Copying the delegated var into a val allows the smart cast to non-null. The sheet is
    // composed after Ecran, and closing it resets modele to null.
    val ouvert = modele
    if (ouvert != null) {
        FicheDeFichier(cadre, ouvert, causesAnnoncees, style) { modele = null }
    }
}

/** Vue → maquette. */
@Suppress("LongParameterList")
private fun page(
    cadre: Cadre,
    vue: Vue,
    alertes: List<Alerte>,
    causesAnnoncees: Set<Cause>,
    style: Style,
    ouvert: (Media) -> Unit,
): Page<Any> {
    val statut = cadre.statut
    val vueDesFichiers = statut.destination == Destination.FICHIERS
    val selection = statut.selection
    // An empty selection set still counts as selection mode. Only a null selection means the
    // screen is out of it.
    val enSelection = vueDesFichiers && selection != null
    // Rows get a checkbox and a toggle only when the current filter allows deletion.
    val peutSupprimer = vueDesFichiers && statut.filtre.peutSupprimer
    return Page(
        if (enSelection) titreDeSelection(statut) else vue.nom,
        if (enSelection) {
            // The subtitle shows the total weight only when something is checked. An empty
            // selection gives no subtitle, and views other than files never have one.
            selection.takeIf { it.isNotEmpty() }?.let { Taille.lisible(statut.poidsSelectionne()) }
        } else if (vueDesFichiers) {
            statut.filtre.nom
        } else {
            null
        },
        actionDuTitre(cadre, selection),
        { cadre.gestes.sortirDeSelection() }.takeIf { enSelection },
        alertes.map { Bandeau(it.toString(), it.niveau == Alerte.Niveau.ERREUR) },
        // Les filtres et le tri ne s’offrent que sur les fichiers, hors sélection.
        if (vueDesFichiers && !enSelection) {
            listOf(groupeDeFiltres(cadre), groupeDeTri(cadre))
        } else {
            emptyList()
        },
        vue.chiffre(cadre),
        vue.entete(cadre),
        vue.lignesDEntete(cadre),
        vue.avertissements(cadre),
        vue.faits(cadre),
        vue.faitsReserves,
        plaques(vue.actions(cadre), statut, causesAnnoncees),
        { vue.Formulaire(cadre, style) },
        vue.elements(cadre),
        ::cleDElement,
        { element ->
            val ligne = vue.rangee(cadre, element)
            // Only rows whose apercu is a Media become list rows; others pass through unchanged.
            // cochee is null, meaning no checkbox, when deletion is not allowed or there is no
            // selection; otherwise it tells whether the media id is in the set.
            val media = ligne.apercu as? Media
            if (media == null) {
                ligne
            } else {
                ligne.enListe(
                    cochee = if (peutSupprimer) selection?.let { media.id in it } else null,
                    ouvrir = { ouvert(media) },
                    basculer = if (peutSupprimer) { { cadre.gestes.selectionner(media) } } else null,
                )
            }
        },
        vue.messageVide(cadre),
        { cadre.gestes.reinterroger() },
        // Les verdicts en cours, puis tout autre travail.
        statut.tache == Tache.VERDICTS,
        statut.quelqueChoseTravaille,
    )
}

/**
 * La clé d’un élément d’une page : `media:` et l’id d’un fichier, seul ou en tête d’un `Pair`, `tache:` et la clé
 * d’une tâche, **null** pour le reste.
 */
internal fun cleDElement(element: Any): String? = when (element) {
    is Media -> "media:${element.id}"
    is Pair<*, *> -> (element.first as? Media)?.let { "media:${it.id}" }
    is fr.dorranix.safedelete.taches.Tache -> "tache:${element.cle}"
    else -> null
}

/**
 * Les gestes de la vue → leurs plaques : coût, nature, préavis.
 *
 * Une cause déjà annoncée par une alerte n’est pas répétée sous le geste.
 *
 * [obstacleDeLaVue] vaut pour les gestes que le statut ne retient pas.
 */
fun plaques(
    actions: List<Action>,
    statut: Statut,
    causesAnnoncees: Set<Cause>,
    obstacleDeLaVue: Obstacle? = null,
): List<Plaque> = actions.map { action ->
    val obstacle = statut.obstacle(action.geste) ?: obstacleDeLaVue
    // This is true only when the obstacle has a cause already in the set. A null obstacle or a
    // null cause gives false. The precision is then hidden, but actif still stays false because
    // the obstacle remains.
    val annonce = obstacle?.cause?.let { it in causesAnnoncees } == true
    // For example, PasMaintenant("x") gives "⏳ x", Impossible("y") gives "y", and no obstacle
    // shows the action's cost. obstacleDeLaVue applies only when statut.obstacle returns null for
    // the gesture.
    Plaque(
        libelle = action.libelle,
        sens = action.nature,
        precision = if (annonce) null else when (obstacle) {
            is Obstacle.PasMaintenant -> "⏳ ${obstacle.motif}"
            is Obstacle.Impossible -> obstacle.motif
            else -> action.cout
        },
        actif = obstacle == null,
        suivi = action.geste.name,
        identiteDAction = action.geste,
        faire = action.faire,
    )
}

/** Les filtres, chacun avec son effectif. */
fun groupeDeFiltres(cadre: Cadre) = GroupeDeChoix(
    etiquette = "FILTRER PAR",
    choix = Filtre.entries.map { filtre ->
        // Un filtre sans rien à montrer ne s’offre pas.
        val compte = cadre.statut.combienDans(filtre)
        // Les listes n’arrivent pas d’un bloc : le compteur montre que la suite existe sans annoncer sa taille.
        val suffixe = if (cadre.statut.listesCompletes) "$compte)" else "$compte…)"
        // The opening parenthesis sits in the label and the closing one in the suffix. For
        // example, 12 items read "Nom  (12)" when the lists are complete and "Nom  (12…)" when
        // more may still arrive.
        Choix(
            libelle = "${filtre.nom}  ($suffixe",
            garni = compte > 0,
            choisir = { cadre.gestes.filtrer(filtre) },
        )
    },
    engage = Filtre.entries.indexOf(cadre.statut.filtre),
    forme = GroupeDeChoix.Forme.TOUCHES,
)

/** Les ordres de tri, en commutateur. */
fun groupeDeTri(cadre: Cadre) = GroupeDeChoix(
    etiquette = "TRIER PAR",
    choix = Tri.entries.map { tri -> Choix(tri.nom, choisir = { cadre.gestes.trier(tri) }) },
    engage = Tri.entries.indexOf(cadre.statut.tri),
    forme = GroupeDeChoix.Forme.COMMUTATEUR,
)

/**
 * Le geste à portée du titre : entrer en sélection depuis la vue fichiers, tout cocher ou tout décocher en y étant.
 */
private fun actionDuTitre(cadre: Cadre, selection: Set<Long>?): Plaque? {
    val statut = cadre.statut
    // There is no title action outside the files view or when the filter forbids deletion,
    // matching where rows get checkboxes in page.
    if (statut.destination != Destination.FICHIERS || !statut.filtre.peutSupprimer) return null
    return if (selection == null) {
        // Outside selection mode, the "Sélectionner" button is disabled when the filter holds
        // nothing. selectionner(null) enters selection mode without checking a file.
        Plaque(
            libelle = "Sélectionner",
            actif = statut.combienDans(statut.filtre) > 0,
            suivi = "selectionner",
            identiteDAction = "entrer-en-selection",
            faire = { cadre.gestes.selectionner(null) },
        )
    } else {
        // Only the sizes are compared. For example, 5 checked out of 5 gives "Aucun", and 0 out of
        // 0 also gives "Aucun". Both labels run the same toutSelectionner gesture.
        val toutEstCoche = selection.size == statut.combienDans(statut.filtre)
        Plaque(
            libelle = if (toutEstCoche) "Aucun" else "Tout",
            identiteDAction = "basculer-toute-la-selection",
            faire = { cadre.gestes.toutSelectionner() },
        )
    }
}

/**
 * A null selection and an empty one both give "Rien de coché". For example, 3 checked files give
 * "3 sélectionné(s)".
 */
private fun titreDeSelection(s: Statut): String {
    val n = s.selection?.size ?: return "Rien de coché"
    return if (n == 0) "Rien de coché" else "$n sélectionné(s)"
}

/**
 * La barre de suppression de la sélection : le nombre de fichiers cochés et leur poids ; le geste attend tant que
 * rien n’est coché.
 */
@Composable
private fun BarreDeSelection(cadre: Cadre, selection: Set<Long>, causesAnnoncees: Set<Cause>, style: StyleNeon) {
    // With nothing checked, the label drops the count and weight, and a PasMaintenant obstacle
    // disables the button. An obstacle from statut for TOUT_SUPPRIMER still takes precedence over
    // it.
    val n = selection.size
    val action = Action(
        libelle = if (n == 0) "Supprimer" else "Supprimer $n fichier(s) — ${Taille.lisible(cadre.statut.poidsSelectionne())}",
        geste = Geste.TOUT_SUPPRIMER,
        nature = Sens.AFFIRMATIF,
        faire = { cadre.gestes.supprimerLaSelection() },
    )
    Box(contentAlignment = Alignment.TopStart, modifier = Modifier.navigationBarsPadding()) {
        Column(
            Modifier.padding(start = 16.dp, end = 16.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The single action goes through plaques like any other gesture, so a cause already
            // announced by an alert is not repeated under it.
            plaques(
                actions = listOf(action),
                statut = cadre.statut,
                causesAnnoncees = causesAnnoncees,
                obstacleDeLaVue = if (n == 0) Obstacle.PasMaintenant("cochez au moins un fichier") else null,
            ).forEach { style.Plaque(it, 2, false, Modifier) }
        }
    }
}

/** Les onglets, dans leur ordre ; le rappel passe par les gestes. */
@Composable
fun onglets(cadre: Cadre) = Vues.toutes.map { destination ->
    val vue = Vues.de(destination)
    // There is one tab per entry of Vues.toutes, and each tab's callback navigates through the
    // gestures.
    Onglet(
        libelle = vue.nomCourt,
        icone = icone(destination),
        // Seul l’onglet des tâches porte un compteur.
        badge = if (destination == Destination.TACHES) vue.compte(cadre) else null,
        aller = { cadre.gestes.aller(destination) },
    )
}

/**
 * The when has no else branch, so it must cover every Destination; adding a destination needs a
 * new icon here.
 */
internal fun icone(destination: Destination): ImageVector = when (destination) {
    Destination.FICHIERS -> Icons.Filled.List
    Destination.TACHES -> Icons.Filled.PlayArrow
    Destination.TABLEAU -> Icons.Filled.Info
    Destination.POLITIQUE -> Icons.Filled.Lock
    Destination.REGLAGES -> Icons.Filled.Settings
}
