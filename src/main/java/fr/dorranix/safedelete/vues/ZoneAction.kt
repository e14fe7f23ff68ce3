package fr.dorranix.safedelete.vues

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dorranix.safedelete.etat.Cause
import fr.dorranix.safedelete.etat.Obstacle
import fr.dorranix.safedelete.etat.Statut
import fr.dorranix.safedelete.vues.commun.boutons.BoutonDePupitre
import fr.dorranix.safedelete.vues.commun.couleurs.Palette
import fr.dorranix.safedelete.vues.contrat.Action

/**
 * Nombre figé de lignes : explication des boutons et zone d'avertissements.
 */
const val LIGNES_DE_PRECISION = 2

/**
 * Les boutons des [actions] possibles, empilés en verticale. L'obstacle de
 * chaque action est lu sur le [statut], à défaut c'est [obstacle] ; un bouton
 * avec obstacle est désactivé et reçoit le motif comme explication, sauf si la
 * cause de l'obstacle figure dans [causes].
 *
 * Liste vide : la zone s'efface.
 */
@Composable
fun ZoneAction(
  actions: List<Action>,
  statut: Statut,
  palette: Palette,
  causes: Set<Cause> = emptySet(),
  obstacle: Obstacle? = null,
) {
  // Returning before Column means an empty list reserves no padding or spacing.
  if (actions.isEmpty()) return

  Column(
    modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 6.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    actions.forEach { action ->
      val obstacleAction: Obstacle? = statut.obstacle(action.geste) ?: obstacle

      // Explication portée par le bouton : rien si la cause est déjà connue,
      // sinon le motif de l'obstacle ou, sans obstacle, le coût de l'action.
      val explication: String? = when {
        // A cause already listed in causes only hides the text; actif still follows
        // obstacleAction, so the button stays disabled.
        obstacleAction?.cause in causes && obstacleAction?.cause != null -> null
        obstacleAction is Obstacle.PasMaintenant -> "⏳ ${obstacleAction.motif}"
        obstacleAction is Obstacle.Impossible -> obstacleAction.motif
        else -> action.cout
      }

      BoutonDePupitre(
        libelle = action.libelle,
        nature = action.nature,
        palette = palette,
        precision = explication,
        lignesDePrecision = LIGNES_DE_PRECISION,
        identifiant = action.geste.name,
        rearmable = obstacleAction == null,
      ) {
        action.faire()
      }
    }
  }
}
