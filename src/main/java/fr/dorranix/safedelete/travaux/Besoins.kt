/*
 * Declares the four fixed needs (scan, relevé, campaign, single deletion), each built from one
 * `reserve` call and two others. Besoin's init rejects a duplicated or missing Ressource, so every
 * value here must state exactly one position for each Ressource entry. A new entry left unstated
 * makes this object fail on first access. Conflicts through `entreEnConflitAvec` compare only the
 * Position.Reserve entries, so what each value reserves decides which kinds of work exclude each
 * other.
 */
package fr.dorranix.safedelete.travaux

/**
 * Les besoins des travaux de `android_app`. Chaque position dit son axe et sa raison.
 */
object Besoins {

    /**
     * Reserves only INVENTAIRE. It shares no reserved resource with RELEVE (VERDICTS) or CAMPAGNE
     * (MEDIATHEQUE), so a scan conflicts with neither; a second SCAN collides with the first on
     * INVENTAIRE.
     */
    val SCAN = Besoin(
        Ressource.INVENTAIRE.reserve(
            Axe.COUT,
            "un scan REMPLACE le magasin en entier. `Magasin.ecrire` pose sans témoin : de deux " +
                "scans concurrents, le perdant a lu onze mille fichiers pendant trente minutes pour " +
                "rien. C'est du temps, jamais un fait faux — d'où le coût, et non la sûreté.",
        ),

        Ressource.MEDIATHEQUE.tenuAilleurs(
            Axe.COHERENCE,
            "un scan ne fait que LIRE. Un fichier effacé pendant qu'il tourne est compté illisible — " +
                "ce qui est juste — et `partisPendantLeScan` l'écarte du magasin qu'il vient d'écrire, " +
                "pour qu'il ne revienne pas en fantôme",
            "ScanTest",
        ),

        Ressource.VERDICTS.tenuAilleurs(
            Axe.COUT,
            "un scan n'écrit aucun verdict, mais réécrire le magasin en périme : " +
                "`Magasin.Changement.Reconstruit` déclenche `Verdicts.elaguer`, et ce qu'on perd est " +
                "un aller-retour réseau, jamais un fait",
            "BranchementsTest",
        ),
    )

    /**
     * Reserves only VERDICTS. Its third declaration uses `horsDePortee`, the only such position in
     * this object, so MEDIATHEQUE is stated yet locks nothing here.
     */
    val RELEVE = Besoin(
        Ressource.VERDICTS.reserve(
            Axe.COUT,
            "deux relevés concurrents soumettent les mêmes empreintes : le second paie un " +
                "aller-retour pour un résultat déjà connu.",
        ),

        Ressource.INVENTAIRE.tenuAilleurs(
            Axe.COUT,
            "le relevé ne fait que LIRE le magasin pour en soumettre les empreintes. Réécrit sous " +
                "lui, `Reconstruit` élague ce qui n'y est plus",
            "BranchementsTest",
        ),

        Ressource.MEDIATHEQUE.horsDePortee(
            "un relevé n'ouvre aucun fichier : il soumet des empreintes déjà en magasin.",
        ),
    )

    /**
     * Reserves MEDIATHEQUE, as UNITAIRE does, so a campaign and a single deletion conflict with
     * each other, and two campaigns conflict too. INVENTAIRE stays unreserved, which lets a SCAN
     * run beside it.
     */
    val CAMPAGNE = Besoin(
        Ressource.MEDIATHEQUE.reserve(
            Axe.COHERENCE,
            "elle efface une liste et en rend le compte ; deux chemins qui comptent en parallèle " +
                "rendent un bilan faux.",
        ),

        Ressource.INVENTAIRE.tenuAilleurs(
            Axe.COUT,
            "elle AMPUTE le magasin, elle ne le remplace pas. `Magasin.retirer` est un " +
                "compare-and-swap sur la date du fichier : il RENONCE plutôt qu'écraser un scan qui " +
                "vient de finir, et `Effacees` — persisté en carnet — tient les partis hors des " +
                "envois jusqu'au scan suivant. Perdre une amputation coûte une entrée, compensée ; " +
                "perdre une réécriture coûte trente minutes. C'est cet écart qui justifie que l'une " +
                "réserve et pas l'autre",
            "MagasinTest",
        ),

        Ressource.VERDICTS.tenuAilleurs(
            Axe.COHERENCE,
            "elle n'en dépose aucun ; elle en RETIRE, par `Effacees.quandOnEfface`, et `Effacees` " +
                "écarte ensuite les partis des soumissions",
            "SoumissiblesTest",
        ),
    )

    /**
     * Same three positions and axes as CAMPAGNE, so the two share one reserved resource. `axes()`
     * gives {COHERENCE} for both.
     */
    val UNITAIRE = Besoin(
        Ressource.MEDIATHEQUE.reserve(
            Axe.COHERENCE,
            "un clic pendant une campagne compterait dans deux bilans à la fois — et la campagne " +
                "réclame déjà la liste entière.",
        ),

        Ressource.INVENTAIRE.tenuAilleurs(
            Axe.COUT,
            "identique à la campagne : `Magasin.retirer` renonce plutôt qu'écraser, et `Effacees` " +
                "compense la fenêtre",
            "MagasinTest",
        ),

        Ressource.VERDICTS.tenuAilleurs(
            Axe.COHERENCE,
            "identique à la campagne : elle retire par `Effacees.quandOnEfface`, elle ne dépose rien",
            "SoumissiblesTest",
        ),
    )
}
