/*
 * Keeps screen capture alive as a foreground service of type mediaProjection, while Sesion does
 * the capture work and receives the notification's action intents. empezar starts the service with
 * the user's permission intent, and onStartCommand goes to the foreground before it hands that
 * permission to Sesion. The companion fields activo and ultimoAviso are shared between the running
 * instance and static callers. actualizar repaints notification 1 only while active and only when
 * the session state changes. onDestroy clears both fields and cuts the session.
 */
package com.galvanor.puente

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.os.IBinder
import androidx.core.content.IntentCompat

/**
 * Servicio en primer plano tipo mediaProjection.
 * La captura la conduce Sesion; este servicio sólo da el ciclo de vida del SO.
 */
class ServicioPantalla : Service() {

    companion object {
        @Volatile
        private var activo = false

        // última notificación publicada (evita parpadeos: sólo se repinta al cambiar el estado)
        @Volatile
        private var ultimoAviso = ""

        /** notificación según el estado actual de la sesión */
        fun actualizar(c: Context) {
            if (!activo) return
            // The signature joins seven session fields with "|", so a change in any one of them
            // gives a new string and a repaint.
            val sig = "${Sesion.etapa}|${Sesion.nombreOtro}|${Sesion.controlActivo}|${Sesion.controlPedido}" +
                "|${Sesion.grabando}|${Sesion.reconectando}|${Sesion.textoReconexion}"
            if (sig == ultimoAviso) return
            ultimoAviso = sig
            // Id 1 is the id passed to startForeground, so this replaces the service's own
            // notification.
            c.getSystemService(NotificationManager::class.java).notify(1, Avisos.sesion(c))
        }

        fun empezar(c: Context, permiso: Intent) {
            c.startForegroundService(
                Intent(c, ServicioPantalla::class.java)
                    .setAction("empezar")
                    .putExtra("permiso", permiso)
            )
        }

        fun detener(c: Context) {
            // Does nothing before startup or after destroy, because activo is false then.
            if (activo) c.stopService(Intent(c, ServicioPantalla::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra("id")
        when (intent?.action) {
            "empezar" -> {
                // Must run before the capture starts, with the mediaProjection type matching the
                // service, or the projection cannot be used.
                startForeground(
                    1, Avisos.sesion(this),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                )
                // From here on, actualizar and detener act.
                activo = true
                val permiso = IntentCompat.getParcelableExtra(intent!!, "permiso", Intent::class.java)
                if (permiso != null) {
                    Sesion.empezarCaptura(this, permiso)
                } else {
                    Sesion.rechazar() // arranque sin permiso: no dejar colgado
                    stopSelf()
                }
            }
            "cortar" -> Sesion.cortar()
            "permitir" -> Sesion.permitirControl()
            "negar" -> Sesion.negarControl()
            "quitar" -> Sesion.quitarControl()
            "aceptar-archivo" -> { Avisos.cancelarArchivo(this); id?.let { Sesion.archivos?.aceptar(it) } }
            "rechazar-archivo" -> { Avisos.cancelarArchivo(this); id?.let { Sesion.archivos?.rechazar(it) } }
        }
        // An action intent that arrives while no session is active started this instance, so it is
        // stopped again at once.
        if (!activo) stopSelf()
        // The system will not restart the service with a null intent, since the permission intent
        // would not be delivered again.
        return START_NOT_STICKY
    }

    // rotación con la captura en marcha: avisar a Sesion
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Sesion.rotar(this)
    }

    override fun onDestroy() {
        activo = false
        // Clearing this lets the next session paint even if its first signature equals the last
        // one.
        ultimoAviso = ""
        Sesion.cortar()
        super.onDestroy()
    }
}
