package fr.dorranix.safedelete.travaux

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Le service de premier plan qui porte les travaux longs.
 *
 * Il ne possède aucun travail : il tient le processus tant que
 * [Chantiers.longs] travaille, puis se ferme.
 */
class ServiceDeTravaux : Service() {
    /**
     * The cycle decides, for each start request, whether to carry, let finish or close. The
     * service only obeys.
     */
    private val cycle = CycleDuPorteur(Chantiers.longs)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        id: Int,
    ): Int {
        // Every start id goes to the cycle. An intent with ACTION_ARRETER counts as a stop
        // request, while a null intent does not.
        when (
            cycle.demarrageRecu(
                id,
                intent?.action == ACTION_ARRETER,
            )
        ) {
            // stopSelf(id) stops the service only if id is the latest start received.
            CycleDuPorteur.Consigne.SE_FERMER -> stopSelf(id)
            CycleDuPorteur.Consigne.LAISSER_FINIR -> Unit
            CycleDuPorteur.Consigne.PORTER -> porter(id)
        }
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY
    }

    /**
     * Passe au premier plan, puis attend sur un fil à part la fin des travaux
     * longs pour retirer la notification et arrêter le service.
     */
    private fun porter(id: Int) {
        // The channel must exist before startForeground, or the notification is rejected.
        creerCanal()
        // startForeground can throw, for example when foreground start is not allowed. The cycle
        // must learn of it before stopping.
        try {
            startForeground(NOTIFICATION, notification("Préparation…"))
        } catch (e: Throwable) {
            // Le premier plan a été refusé : le cycle en est informé et le service s'arrête.
            cycle.premierPlanRefuse(e)
            stopSelf(id)
            return
        }
        // From here, the cycle's progress messages update the notification.
        cycle.annoncerA(::notifier)
        // Waiting for the long jobs blocks, so it runs on its own thread, off the main one.
        Thread {
            Chantiers.longs.executer {
                // Only the id returned by the cycle stops the service. A null result leaves it
                // running.
                cycle.finDuPortage()?.let { idDuDernier ->
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf(idDuDernier)
                }
            }
        }.start()
    }

    private fun creerCanal() {
        val canal = NotificationChannel(CANAL, "Travaux de fond", NotificationManager.IMPORTANCE_LOW)
        canal.description = "L'avancement des scans et des suppressions"
        canal.setShowBadge(false)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(canal)
    }

    private fun notification(texte: String): Notification {
        val accueil =
            packageManager.getLaunchIntentForPackage(packageName)?.let {
                // FLAG_IMMUTABLE is required on recent Android. Request code 0 with UPDATE_CURRENT
                // reuses one intent across updates.
                PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
        return Notification
            .Builder(this, CANAL)
            .setContentTitle("safe-delete — ${Chantiers.longs.nom.ifBlank { "travail" }}")
            .setContentText(texte)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentIntent(accueil)
            .setOngoing(true)
            .build()
    }

    private fun notifier(texte: String) {
        // Une mise à jour qui échoue est sans conséquence : on l'ignore.
        runCatching {
            // Using the same id as startForeground replaces the notification rather than adding
            // one.
            getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION, notification(texte))
        }
    }

    companion object {
        private const val CANAL = "travaux"
        private const val NOTIFICATION = 1

        /** L'action qui demande l'arrêt du service. */
        const val ACTION_ARRETER = "fr.dorranix.safedelete.ARRETER"

        /** Démarre le service au premier plan ; vrai si le système l'a accepté. */
        fun demarrage(contexte: Context): DemarrageDuPorteur =
            DemarrageDuPorteur {
                // The started service must call startForeground within the system's time limit, as
                // porter does.
                contexte.startForegroundService(
                    Intent(contexte, ServiceDeTravaux::class.java),
                ) != null
            }

        /** Demande l'arrêt du service. */
        fun arreter(contexte: Context) {
            // The stop goes through onStartCommand, so the cycle decides rather than the service
            // stopping outright.
            contexte.startService(Intent(contexte, ServiceDeTravaux::class.java).setAction(ACTION_ARRETER))
        }
    }
}
