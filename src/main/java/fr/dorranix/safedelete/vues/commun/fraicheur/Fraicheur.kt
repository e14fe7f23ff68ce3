package fr.dorranix.safedelete.vues.commun.fraicheur

import fr.dorranix.safedelete.etat.Statut

/**
 * Une ligne par canal du dernier relevé qui compte des fichiers sans empreinte,
 * précédée d'un saut de ligne ; vide s'il n'y en a aucun.
 */
fun etatDesScans(statut: Statut): String {
    val preuves = statut.reponse?.optJSONObject("preuve") ?: return ""
    val lignes = mutableListOf<String>()
    for (canal in preuves.keys()) {
        val ventilation = preuves.optJSONObject(canal)
        // A non-object channel or a missing count reads as 0 and is skipped;
        // {"photos":{"sans_preuve":3}} gives one line for photos.
        val sansPreuve = ventilation?.optInt("sans_preuve") ?: 0
        if (sansPreuve > 0) lignes += "$canal : $sansPreuve fichier(s) sans empreinte au dernier relevé"
    }
    return if (lignes.isEmpty()) "" else "\n" + lignes.joinToString("\n")
}
