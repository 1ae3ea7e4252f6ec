/*
 * The notifications. sesion builds notification 1, the one ServicioPantalla keeps in the
 * foreground: its text follows Sesion's state with the wording Principal shows, a tap opens
 * Principal, and its actions are intents to ServicioPantalla. archivo shows notification 2 for a
 * file offered while Principal is not in front; cancelarArchivo removes it.
 */
package com.galvanor.puente

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon

object Avisos {

    private const val CANAL = "sesion"

    private fun canal(c: Context): Notification.Builder {
        c.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CANAL, "Sesión de ayuda", NotificationManager.IMPORTANCE_DEFAULT))
        return Notification.Builder(c, CANAL)
            .setSmallIcon(R.drawable.ic_aviso)
            .setContentTitle("Puente")
            .setOnlyAlertOnce(true)
            .setContentIntent(PendingIntent.getActivity(c, 0, Intent(c, Principal::class.java),
                PendingIntent.FLAG_IMMUTABLE))
    }

    /** Una acción de la notificación: un intent a ServicioPantalla, uno distinto por acción e id. */
    private fun accion(c: Context, texto: String, accion: String, id: String? = null): Notification.Action {
        val i = Intent(c, ServicioPantalla::class.java).setAction(accion).putExtra("id", id)
        val pi = PendingIntent.getService(c, (accion + id).hashCode(), i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Action.Builder(null as Icon?, texto, pi).build()
    }

    fun sesion(c: Context): Notification {
        val nombre = Sesion.nombreOtro
        val texto = when {
            Sesion.etapa != Sesion.Etapa.COMPARTIENDO -> "Conectando con $nombre…"
            Sesion.reconectando -> Sesion.textoReconexion
            Sesion.modoTv -> "Estás mostrando tu pantalla en «$nombre»"
            Sesion.controlPedido -> "$nombre quiere manejar tu teléfono"
            Sesion.controlActivo -> "$nombre está manejando tu teléfono"
            Sesion.grabando -> "$nombre está grabando tu pantalla"
            else -> "Estás compartiendo tu pantalla con $nombre"
        }
        val b = canal(c).setContentText(texto).setOngoing(true)
        if (Sesion.controlPedido) {
            b.addAction(accion(c, "Permitir", "permitir"))
            b.addAction(accion(c, "No", "negar"))
        }
        if (Sesion.controlActivo) b.addAction(accion(c, "Quitar control", "quitar"))
        b.addAction(accion(c, "Cortar", "cortar"))
        return b.build()
    }

    fun archivo(c: Context, a: Archivos.Item) {
        val n = canal(c)
            .setContentText("${Sesion.nombreOtro} te quiere mandar «${a.nombre}» (${Archivos.tamanoLegible(a.tamano)})")
            .addAction(accion(c, "Aceptar", "aceptar-archivo", a.id))
            .addAction(accion(c, "Rechazar", "rechazar-archivo", a.id))
            .build()
        c.getSystemService(NotificationManager::class.java).notify(2, n)
    }

    fun cancelarArchivo(c: Context) {
        c.getSystemService(NotificationManager::class.java).cancel(2)
    }
}
