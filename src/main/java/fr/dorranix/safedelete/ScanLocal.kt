/*
 * Runs the local photo hashing scan inside a foreground service, with the work on a separate
 * thread started by onStartCommand. That thread lists the photos, computes their digests one by
 * one, and reports progress through dire, which updates a notification and any registered
 * observer. A second start intent carrying ACTION_ARRETER sets the abandon flag, which is checked
 * before each photo. The companion object holds the running flag, the last message, the time of
 * the last success and the observer, so callers can read progress without binding to the service.
 */
package fr.dorranix.safedelete

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

/** Tient le scan local des photos dans un service au premier plan ; le
 *  hachage tourne sur un simple `Thread`. */
class ScanLocal : Service() {
    @Volatile private var abandon = false

    override fun onBind(intent: Intent?): IBinder? = null

    /** Une demande d'arrêt lève le drapeau d'abandon ; un scan déjà en cours
     *  n'est pas relancé. */
    override fun onStartCommand(intent: Intent?, flags: Int, id: Int): Int {
        if (intent?.action == ACTION_ARRETER) {
            abandon = true
            return START_NOT_STICKY
        }
        // While a scan is running, a new start request does nothing.
        if (enCours) return START_NOT_STICKY
        creerCanal()
        startForeground(NOTIFICATION, notification("Préparation…"))
        enCours = true
        // The flag is reset here so that a stop request from an earlier scan cannot cancel this
        // one.
        abandon = false
        Thread { travailler() }.start()
        return START_NOT_STICKY
    }

    private fun travailler() {
        val depart = System.currentTimeMillis()
        try {
            dire("lecture de la liste des photos…")
            val photos = Photos.lister(this)
            Log.i("safedelete", "scan local : ${photos.size} photo(s) à hacher")
            var octets = 0L
            var sautees = 0
            val condenses = ArrayList<Photo>(photos.size)
            photos.forEachIndexed { i, p ->
                if (abandon) {
                    dire("scan interrompu — rien enregistré")
                    Log.i("safedelete", "scan local abandonné à $i/${photos.size}")
                    return
                }
                val c = Photos.condensats(this, p)
                if (c != null) condenses += c else sautees++
                octets += p.taille
                // Progress is reported at the first photo, every hundredth and the last: for 250
                // photos, i = 0, 100, 200 and 249 give 1/250, 101/250, 201/250 and 250/250.
                if (i % 100 == 0 || i == photos.size - 1) {
                    dire(avancement(i + 1, photos.size, octets, depart, sautees))
                }
            }
            // Le magasin n'est écrit qu'une fois le scan fini : un abandon
            // ou un échec n'y change rien.
            Magasin.ecrire(this, condenses)
            // Only a completed scan reaches this line, so fini is left unchanged by abandon or
            // failure.
            fini = System.currentTimeMillis()
            dire(
                "${condenses.size} empreinte(s) calculée(s)" +
                    if (sautees > 0) ", $sautees illisible(s)." else ".",
            )
        } catch (e: Exception) {
            Log.e("safedelete", "scan local en échec", e)
            dire("scan en échec : ${e.javaClass.simpleName}")
        } finally {
            // The final observer call passes the last message with true. It runs on every outcome,
            // just after enCours is cleared.
            enCours = false
            observateur?.invoke(avancement, true)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /** Vitesse sur le travail accompli et durée restante qui s'en déduit. */
    private fun avancement(faites: Int, total: Int, lus: Long, depart: Long, sautees: Int): String {
        // Elapsed time is at least one second, which avoids a division by zero. For example, 60 of
        // 300 photos and 120 MiB after 30 s give 2 photos/s, about 2 min left and 4.0 Mo/s.
        val secondes = ((System.currentTimeMillis() - depart) / 1000).coerceAtLeast(1)
        val photosParSeconde = faites.toDouble() / secondes
        val minutesRestantes = if (photosParSeconde > 0) (total - faites) / photosParSeconde / 60 else 0.0
        val mo = lus / 1024.0 / 1024
        return "$faites/$total — %.1f Mo/s, reste ~%d min".format(mo / secondes, minutesRestantes.toLong()) +
            if (sautees > 0) " ($sautees illisible(s))" else ""
    }

    /**
     * Each message is stored, shown and sent to the observer with false, meaning the scan is not
     * finished.
     */
    private fun dire(quoi: String) {
        avancement = quoi
        notifier(quoi)
        observateur?.invoke(quoi, false)
    }

    private fun creerCanal() {
        val m = getSystemService(NotificationManager::class.java)
        m?.createNotificationChannel(
            NotificationChannel(CANAL, "Scan local", NotificationManager.IMPORTANCE_LOW).apply {
                description = "L'avancement du hachage des photos"
                setShowBadge(false)
            },
        )
    }

    private fun notification(texte: String): android.app.Notification {
        val ouvrir = PendingIntent.getActivity(
            this,
            0,
            Intent(this, Ecran::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return android.app.Notification.Builder(this, CANAL)
            .setContentTitle("safe-delete — scan local")
            .setContentText(texte)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentIntent(ouvrir)
            .setOngoing(true)
            .build()
    }

    private fun notifier(texte: String) {
        // Errors from notifying are discarded so that a failed progress update cannot abort the
        // scan.
        runCatching {
            getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION, notification(texte))
        }
    }

    companion object {
        /** Dernier message d'avancement. */
        @Volatile var avancement = ""
            private set

        @Volatile var enCours = false
            private set

        /** Instant de la dernière fin de scan réussie (millisecondes). */
        @Volatile var fini = 0L
            private set

        /** Reçoit l'avancement — un dernier appel avec `true` le clôt. */
        @Volatile var observateur: ((String, Boolean) -> Unit)? = null

        fun lancer(contexte: Context) {
            contexte.startForegroundService(Intent(contexte, ScanLocal::class.java))
        }

        /**
         * This sends a start intent rather than stopping the service directly, so the running
         * thread sees the flag and skips writing the store.
         */
        fun arreter(contexte: Context) {
            contexte.startService(Intent(contexte, ScanLocal::class.java).setAction(ACTION_ARRETER))
        }

        const val ACTION_ARRETER = "fr.dorranix.safedelete.ARRETER"
        private const val CANAL = "scan"
        private const val NOTIFICATION = 1
    }
}
