/*
 * Declares the application's named locks. Each `Verrou` is built by `Verrou.nommer` from three
 * things: a marker object's class, a name string, and the shared `conduite`, which sends reported
 * errors to the Android log under the tag "safedelete". `ORDRE` repeats the sixteen names as
 * strings, in the same sequence as the properties. Nothing shown links that list to the locks, so
 * adding or renaming a lock means editing the marker object, the property and the `ORDRE` entry
 * together.
 */
package fr.dorranix.safedelete.verrous

import android.util.Log

import fr.dorranix.verrous.Conduite
import fr.dorranix.verrous.Verrou

/** Les verrous nommés de l'application, tous déclarés ici. */
object Verrous {
    /** Les erreurs signalées par les verrous partent dans le journal. */
    private val conduite = Conduite(false) { quoi, raison -> Log.e("safedelete", quoi, raison) }

    /**
     * Each marker object has no members. It serves only as the type parameter of one `Verrou` and
     * supplies the class passed to `nommer`, so every lock carries its own distinct type.
     */
    object CarnetDesGestes

    object FileDeSuppression

    object AttentesSysteme

    object VoieLongue

    object VoieUnite

    object VoieVerdicts

    object MutationsDuMagasin

    object Magasin

    object Effacees

    object Constats

    object Verdicts

    object AVerifier

    object Contrats

    object Transitions

    object Ordonnancement

    object ScansRecents

    /** Les noms des verrous, dans l'ordre. */
    val ORDRE = listOf(
        "CARNET_DES_GESTES",
        "FILE_DE_SUPPRESSION",
        "ATTENTES_SYSTEME",
        "VOIE_LONGUE",
        "VOIE_UNITE",
        "VOIE_VERDICTS",
        "MUTATIONS_DU_MAGASIN",
        "MAGASIN",
        "EFFACEES",
        "CONSTATS",
        "VERDICTS",
        "A_VERIFIER",
        "CONTRATS",
        "TRANSITIONS",
        "ORDONNANCEMENT",
        "SCANS_RECENTS"
    )

    /**
     * Each name string here matches both the property's own name and its entry in `ORDRE`, and all
     * sixteen locks share the one `conduite`.
     */
    val CARNET_DES_GESTES: Verrou<CarnetDesGestes> = Verrou.nommer(CarnetDesGestes::class.java, "CARNET_DES_GESTES", conduite)
    val FILE_DE_SUPPRESSION: Verrou<FileDeSuppression> = Verrou.nommer(FileDeSuppression::class.java, "FILE_DE_SUPPRESSION", conduite)
    val ATTENTES_SYSTEME: Verrou<AttentesSysteme> = Verrou.nommer(AttentesSysteme::class.java, "ATTENTES_SYSTEME", conduite)
    val VOIE_LONGUE: Verrou<VoieLongue> = Verrou.nommer(VoieLongue::class.java, "VOIE_LONGUE", conduite)
    val VOIE_UNITE: Verrou<VoieUnite> = Verrou.nommer(VoieUnite::class.java, "VOIE_UNITE", conduite)
    val VOIE_VERDICTS: Verrou<VoieVerdicts> = Verrou.nommer(VoieVerdicts::class.java, "VOIE_VERDICTS", conduite)
    val MUTATIONS_DU_MAGASIN: Verrou<MutationsDuMagasin> = Verrou.nommer(MutationsDuMagasin::class.java, "MUTATIONS_DU_MAGASIN", conduite)
    val MAGASIN: Verrou<Magasin> = Verrou.nommer(Magasin::class.java, "MAGASIN", conduite)
    val EFFACEES: Verrou<Effacees> = Verrou.nommer(Effacees::class.java, "EFFACEES", conduite)
    val CONSTATS: Verrou<Constats> = Verrou.nommer(Constats::class.java, "CONSTATS", conduite)
    val VERDICTS: Verrou<Verdicts> = Verrou.nommer(Verdicts::class.java, "VERDICTS", conduite)
    val A_VERIFIER: Verrou<AVerifier> = Verrou.nommer(AVerifier::class.java, "A_VERIFIER", conduite)
    val CONTRATS: Verrou<Contrats> = Verrou.nommer(Contrats::class.java, "CONTRATS", conduite)
    val TRANSITIONS: Verrou<Transitions> = Verrou.nommer(Transitions::class.java, "TRANSITIONS", conduite)
    val ORDONNANCEMENT: Verrou<Ordonnancement> = Verrou.nommer(Ordonnancement::class.java, "ORDONNANCEMENT", conduite)
    val SCANS_RECENTS: Verrou<ScansRecents> = Verrou.nommer(ScansRecents::class.java, "SCANS_RECENTS", conduite)
}
