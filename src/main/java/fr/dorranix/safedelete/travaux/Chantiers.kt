package fr.dorranix.safedelete.travaux

import android.content.Context
import android.util.Log
import fr.dorranix.safedelete.verrous.Verrous

/**
 * Les chantiers de `android_app` : une voie par sorte de travail.
 */
object Chantiers {

    val longs: Chantier<Verrous.VoieLongue> = Chantier("travaux longs", Verrous.VOIE_LONGUE)
    val unite: Chantier<Verrous.VoieUnite> = Chantier("suppressions à l'unité", Verrous.VOIE_UNITE)
    val verdicts: Chantier<Verrous.VoieVerdicts> = Chantier("verdicts", Verrous.VOIE_VERDICTS)

    /** Un travail court, exécuté sur un fil à part dans la voie unitaire. */
    fun lancerCourt(travail: Travail): Boolean {
        // Depositing on the caller's thread reports a busy lane at once; only execution moves to a
        // new thread.
        if (!unite.deposer(travail)) return false
        Thread { unite.executer(unite::relancer) }.start()
        return true
    }

    /** Les verdicts, exécutés sur un fil à part dans leur propre voie. */
    fun lancerVerdicts(travail: Travail): Boolean {
        if (!verdicts.deposer(travail)) return false
        Thread { verdicts.executer(verdicts::relancer) }.start()
        return true
    }

    /** Un long travail — il lui faut un service, donc de quoi le lancer. */
    fun lancerLong(contexte: Context, travail: Travail): Depart =
        lancerLong(travail, ServiceDeTravaux.demarrage(contexte))

    /**
     * La voie est gardée jusqu'à ce que le service SOIT EN MARCHE : s'il ne démarre pas, le travail
     * déposé est abandonné et la raison rendue dans le [Depart].
     */
    fun lancerLong(travail: Travail, demarrage: DemarrageDuPorteur): Depart {
        if (!longs.deposer(travail)) return Depart.VOIE_OCCUPEE
        val lance = try {
            demarrage.demarrer()
        } catch (erreur: Throwable) {
            Log.e("safedelete", "démarrage du service refusé", erreur)
            longs.abandonner("Android a refusé de démarrer le service (${erreur.javaClass.simpleName})")
            return Depart.REFUSE_PAR_ANDROID
        }
        // false points to a mismatch between the manifest and the class, not a runtime refusal,
        // hence a distinct Depart.
        if (!lance) {
            Log.e(
                "safedelete",
                "LE SERVICE DE TRAVAUX EST INTROUVABLE : le manifeste et la classe ne désignent pas le même nom.",
            )
            longs.abandonner("le service est introuvable")
            return Depart.SERVICE_INTROUVABLE
        }
        return Depart.LANCE
    }
}
