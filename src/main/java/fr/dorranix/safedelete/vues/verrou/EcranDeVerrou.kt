package fr.dorranix.safedelete.vues.verrou

import androidx.compose.runtime.Composable
import fr.dorranix.api.EtatDuService
import fr.dorranix.ecrans.Placard
import fr.dorranix.ecrans.Plaque
import fr.dorranix.ecrans.PoserLePlacard
import fr.dorranix.ecrans.Style
import fr.dorranix.safedelete.constantes.Distribution

/**
 * L'écran d'un arrêt global : **maintenance** ou **mise à jour exigée**.
 *
 * Il se pose sur un `Placard`, l'alerte pleine page.
 *
 * ### Pas d'ouverture automatique en mise à jour
 *
 * Pendant une mise à jour exigée, on n'ouvre **rien** par surprise : le dépôt ne s'ouvre que sur
 * l'action *« Ouvrir le dépôt »*.
 */
@Composable
fun EcranDeVerrou(
    blocage: EtatDuService.Blocage,
    motif: String,
    reprise: String,
    style: Style,
    /** Une vérification est en cours (bouton inerte + libellé). */
    enVerification: Boolean,
    reessayer: () -> Unit,
    ouvrirLeDepot: () -> Unit,
) {
    // Every other Blocage value is shown as maintenance.
    val misAJour = blocage == EtatDuService.Blocage.MISE_A_JOUR

    val actions = buildList {
        // Retry is always offered, but it is inert while a check runs, so no second check starts
        // from here.
        add(
            Plaque(
                libelle = if (enVerification) "Vérification…" else "Réessayer",
                identiteDAction = "réessayer",
                faire = reessayer,
                actif = !enVerification,
            ),
        )
        // This is the only path to ouvrirLeDepot, so the depot never opens without this action.
        if (misAJour) {
            add(
                Plaque(
                    libelle = "Ouvrir le dépôt et mettre à jour",
                    identiteDAction = "ouvrir-le-dépôt",
                    faire = ouvrirLeDepot,
                ),
            )
        }
    }

    PoserLePlacard(
        Placard(
            surtitre = if (misAJour) "arrêt — mise à jour" else "arrêt — maintenance",
            titre = if (misAJour) "Mise à jour requise" else "Serveur en maintenance",
            texte = if (misAJour) {
                "Cette version de l'application ne sait plus parler au serveur, et elle ne " +
                    "proposera aucune suppression tant qu'elle n'aura pas été mise à jour.\n\n" +
                    "$motif\n\n" +
                    "Rien n'a été supprimé. Une suppression n'est jamais urgente : la seule " +
                    "chose à faire est d'installer la version suivante."
            } else {
                "Le serveur est indisponible pour une opération de maintenance.\n\n" +
                    "Reprise estimée : $reprise\n\n" +
                    "Rien n'a été supprimé, et rien n'est perdu."
            },
            grave = misAJour,
            plaques = actions,
            aRecopier = Distribution.DEPOT.takeIf { misAJour },
            note = "version installée : 0.62",
        ),
        style,
    )
}
