/*
 * Draws the settings screen of a view that shows no list, only a form read from and acting on the
 * shared Cadre. The form edits local copies of the API address and key taken from cadre.statut,
 * and hands both to cadre.gestes.enregistrerReglages when the key field is submitted or the save
 * button is pressed. A media-access section appears only while photo access or location reading is
 * missing, and an update section opens the Distribution.DEPOT address in another app.
 */
package fr.dorranix.safedelete.vues.reglages

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import fr.dorranix.ecrans.Champ
import fr.dorranix.ecrans.Plaque
import fr.dorranix.ecrans.Rangee
import fr.dorranix.ecrans.Sens
import fr.dorranix.ecrans.Style
import fr.dorranix.safedelete.constantes.Distribution
import fr.dorranix.safedelete.vues.contrat.Cadre
import fr.dorranix.safedelete.vues.contrat.Vue

/**
 * Réglages : adresse de l'API, clé de l'appareil, accès aux médias et mises à jour.
 * La vue n'a pas de liste, seulement un formulaire.
 */
object VueReglages : Vue {
    /**
     * The view contributes no items and no header rows beyond a fixed heading, so its list stays
     * empty whether or not a scan is running.
     */
    override val nom: String = "Réglages"
    override val laListeSeRemplitPendantUnScan: Boolean = false
    override fun entete(cadre: Cadre): String = "Adresse de l'API et clé de cet appareil"
    override fun elements(cadre: Cadre): List<Any> = emptyList()
    /**
     * With elements always empty, this returns an empty-labelled Rangee for any element it is
     * given.
     */
    override fun rangee(cadre: Cadre, element: Any): Rangee = Rangee("")

    @Composable
    override fun Formulaire(cadre: Cadre, style: Style) {
        val statut = cadre.statut
        val contexte = LocalContext.current
        // Keying rememberSaveable on statut.api resets the edited text whenever the stored address
        // changes. For example, if the user has typed over the stored address A and statut.api
        // then becomes B, the field shows B and the typed text is lost. Without a key change, the
        // text survives recomposition and configuration changes.
        var api by rememberSaveable(statut.api) { mutableStateOf(statut.api) }
        // Same reset rule as the address, keyed on the stored key.
        var cle by rememberSaveable(statut.cle) { mutableStateOf(statut.cle) }
        Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 16.dp)) {
            style.Intertitre("Connexion au serveur")
            style.Prose(
                "L'adresse de l'API et la clé de cet appareil. La clé ne sert qu'à LIRE : " +
                    "elle ne permet ni d'écrire des empreintes, ni de supprimer quoi que ce soit.",
                true,
            )
            style.Champ(Champ(api, { api = it }, "https://safedelete.exemple.fr"))
            // Submitting this field saves with the current api and cle, exactly like the button
            // below, so both paths send the same values.
            style.Champ(
                Champ(
                    cle,
                    { cle = it },
                    "clé d'API (coffre : dorranix/safedelete-…)",
                    true,
                    true,
                    { cadre.gestes.enregistrerReglages(api, cle) },
                ),
            )
            Column(Modifier.padding(top = 14.dp)) {
                style.Plaque(
                    Plaque(
                        "Enregistrer et examiner",
                        sens = Sens.AFFIRMATIF,
                        faire = { cadre.gestes.enregistrerReglages(api, cle) },
                        identiteDAction = "enregistrer-les-réglages",
                    ),
                    0,
                    false,
                    Modifier,
                )
            }
            // Shown when either permission is lacking; once photos and location are both readable,
            // the whole section disappears.
            if (!statut.accesMedias || !statut.localisationLisible) {
                style.Intertitre("Accès aux médias")
                style.Prose(
                    when {
                        // Branch order matters: the never-asked case must be tested before the
                        // plain refusal, and the location message is reached only when media
                        // access is granted.
                        !statut.accesMedias && !statut.permissionsDejaDemandees ->
                            "L'accès aux photos et vidéos n'a pas encore été accordé : il n'y a rien à lire tant qu'il ne l'est pas."
                        !statut.accesMedias ->
                            "L'accès aux photos et vidéos est refusé : il n'y a rien à lire."
                        else ->
                            "L'accès à la localisation des médias est refusé. " +
                                "Les photos géolocalisées ne pourront JAMAIS être vérifiées : leur empreinte sera toujours fausse."
                    },
                    false,
                )
                Column(Modifier.padding(top = 6.dp)) {
                    // Only the label depends on redemanderPossible; both labels trigger the same
                    // accorderLesPermissions gesture.
                    style.Plaque(
                        Plaque(
                            if (statut.redemanderPossible) "Accorder les permissions"
                            else "Ouvrir les autorisations de l'application",
                            sens = Sens.AFFIRMATIF,
                            faire = { cadre.gestes.accorderLesPermissions() },
                            identiteDAction = "accorder-les-permissions",
                        ),
                        0,
                        false,
                        Modifier,
                    )
                }
            }
            style.Intertitre("Mise à jour")
            style.Prose("Version installée : 0.62 (62)", false)
            Column(Modifier.padding(top = 6.dp)) {
                style.Plaque(
                    Plaque(
                        "Vérifier les mises à jour",
                        faire = {
                            // Jamais crasher sur un lien.
                            runCatching {
                                // startActivity throws ActivityNotFoundException when no app can
                                // open the address; runCatching discards it and the tap does
                                // nothing.
                                contexte.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(Distribution.DEPOT),
                                    ),
                                )
                            }
                        },
                        identiteDAction = "vérifier-les-mises-à-jour",
                    ),
                    0,
                    false,
                    Modifier,
                )
            }
            // The address is also shown as selectable text, so it can still be copied when opening
            // it fails.
            style.Selectionnable { style.Note(Distribution.DEPOT) }
        }
    }
}
