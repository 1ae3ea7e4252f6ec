/*
 * Runs whole sessions against the local signalling server, with Ayudante playing the helper. The
 * tests cover asking for a code, cancelling it and letting it expire, refusing, a shared session
 * with recording, rotation and the three ways it ends, and the control cycle with real gesture
 * dispatch. They also cover file transfer both ways with its checks, and TV mode. Each test reads
 * Sesion's fields, the visible texts and notifications 1 and 2, and waits with esperar for
 * anything that comes through the socket.
 */
package com.galvanor.puente

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.provider.MediaStore
import android.widget.EditText
import com.galvanor.puente.stubs.Ayudante
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAccessibilityService

class SesionTest : Base() {

    /**
     * Reads the posted notification by id from the NotificationManager shadow; the result is null
     * when nothing with that id is showing.
     */
    private fun notificacion(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    /**
     * Action titles in the order they were added, or an empty list when the notification is
     * absent, so an assertion can compare exact lists.
     */
    private fun acciones(id: Int) = notificacion(id)?.actions?.map { it.title.toString() } ?: emptyList()

    private fun recibio(ay: Ayudante, t: String) = ay.mensajes.any { it.optString("t") == t }

    @Test
    fun pedirAyudaCancelarYVencer() {
        val a = abrir()
        tocar(a, "Pedir ayuda")
        esperar { Sesion.etapa == Sesion.Etapa.CODIGO }
        // The code has nine digits.
        assertTrue(Sesion.codigo!!.matches(Regex("\\d{9}")))
        // On screen it is split into groups of three, e.g. "123456789" is shown as "123 456 789".
        assertTrue(textos(a).contains(Sesion.codigo!!.chunked(3).joinToString(" ")))
        // The countdown may already have dropped a few seconds, so both 10:00 and 9:5x are
        // accepted.
        assertTrue(textos(a).any { it.matches(Regex("Vence en (10:00|9:5\\d). Sirve una sola vez.")) })
        // Cancelling goes back to the start with no message.
        tocar(a, "Cancelar")
        assertEquals(Sesion.Etapa.INICIO, Sesion.etapa)
        assertNull(Sesion.mensaje)

        tocar(a, "Pedir ayuda")
        esperar { Sesion.etapa == Sesion.Etapa.CODIGO }
        val codigo = Sesion.codigo!!
        // Advancing the main looper by ten minutes fires the expiry timer that was posted when the
        // code arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertEquals(Sesion.Etapa.INICIO, Sesion.etapa)
        assertTrue(textos(a).contains("El código venció. Pedí otro."))
        // el servidor ya no lo tiene: quien llega tarde recibe un error
        val tarde = Ayudante(direccion, "Ana")
        // The expired code is used again by a new helper to check that the server dropped it too.
        tarde.unirse(codigo)
        esperar { recibio(tarde, "error") }
    }

    @Test
    fun solicitudRechazadaYSinPermiso() {
        val a = abrir()
        // conPermiso true takes the "Rechazar" button; false accepts and then refuses the capture
        // consent. Both paths must send "rechazar" to the helper, and only the second leaves a
        // message.
        for (conPermiso in listOf(true, false)) {
            val ay = Ayudante(direccion, "Ana")
            tocar(a, "Pedir ayuda")
            esperar { Sesion.etapa == Sesion.Etapa.CODIGO }
            ay.unirse(Sesion.codigo!!)
            esperar { Sesion.etapa == Sesion.Etapa.SOLICITUD }
            assertTrue(textos(a).contains("«Ana» quiere ver tu pantalla"))
            if (conPermiso) tocar(a, "Rechazar")
            else { tocar(a, "Aceptar y mostrar la pantalla"); consentir(a, false) }
            esperar { recibio(ay, "rechazar") }
            assertEquals(Sesion.Etapa.INICIO, Sesion.etapa)
            assertEquals(if (conPermiso) null else "No diste permiso para mostrar la pantalla, así que se rechazó.", Sesion.mensaje)
        }
    }

    @Test
    fun sesionAceptadaGrabaRotaYSeCorta() {
        val (a, ay) = compartir()
        // The connection label is set once a candidate pair is chosen, so the test waits for it
        // before reading the texts.
        esperar { Sesion.conexion != null }
        assertTrue(textos(a).contains("Estás compartiendo tu pantalla con Ana"))
        assertTrue(textos(a).any { it.startsWith("Conexión: directa (misma red).") })
        assertEquals("Estás compartiendo tu pantalla con Ana", shadowOf(notificacion(1)).contentText)
        // With no control request pending, "Cortar" is the only action.
        assertEquals(listOf("Cortar"), acciones(1))

        ay.grabar(true)
        esperar { textos(a).contains("Ana está grabando tu pantalla") }

        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land")
        // The service is told of the landscape configuration, and the capture format is then
        // expected to be wider than it is tall.
        servicio!!.get().onConfigurationChanged(Configuration(app.resources.configuration))
        // The private capture field is read by reflection because Sesion does not expose it.
        val captura = Sesion::class.java.getDeclaredField("captura").apply { isAccessible = true }.get(Sesion) as org.webrtc.ScreenCapturerAndroid
        assertTrue(captura.ancho > captura.alto)

        // se cae la conexión directa: se reintenta 15 s y después se corta con el motivo
        ay.perderRed()
        // The helper's network drop shows up as the reconnect text before the 15 s limit.
        esperar { Sesion.reconectando }
        assertTrue(textos(a).contains("Se cortó la conexión con Ana. Reconectando…"))
        // Fifteen seconds with no reconnection fires the give-up timer, which ends the session
        // with its reason.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals(Sesion.Etapa.INICIO, Sesion.etapa)
        assertEquals("Se perdió la conexión con Ana.", Sesion.mensaje)

        // la otra persona corta: se vuelve al inicio con el motivo
        val (_, ay1) = compartir()
        // Second session: a cut from the helper brings the phone back to the start with the
        // helper's name in the reason.
        ay1.cortar()
        esperar { Sesion.etapa == Sesion.Etapa.INICIO }
        assertEquals("Ana cortó la sesión.", Sesion.mensaje)

        // y si corta el teléfono, desde la notificación, se entera la otra persona
        val (_, ay2) = compartir()
        // Third session: "cortar" comes in as a notification action; the stage resets at once,
        // while the helper only learns of it through the server.
        accion("cortar")
        assertEquals(Sesion.Etapa.INICIO, Sesion.etapa)
        esperar { recibio(ay2, "cortar") && !ay2.conectado }
    }

    @Test
    fun controlPedidoPermitidoUsadoYQuitado() {
        // The accessibility service is connected by hand so that Control.instancia is set before
        // any gesture arrives.
        val control = Robolectric.setupService(Control::class.java).also { it.onServiceConnected() }
        val gestos = (shadowOf(control) as ShadowAccessibilityService).gesturesDispatched
        val (a, ay) = compartir()
        // This tap is sent before control is requested or granted, so it must not produce a
        // gesture.
        ay.tocar(0.5, 0.5)
        ay.pedirControl()
        esperar { Sesion.controlPedido }
        assertTrue(textos(a).contains("Ana quiere manejar tu teléfono"))
        // A pending request adds "Permitir" and "No" ahead of "Cortar".
        assertEquals(listOf("Permitir", "No", "Cortar"), acciones(1))
        assertTrue(gestos.isEmpty()) // sin permiso, el toque no llega

        accion("permitir")
        esperar { recibio(ay, "control") }
        // The latest control reply the helper got must grant control.
        assertTrue(ay.mensajes.last { it.optString("t") == "control" }.getBoolean("ok"))
        assertEquals(listOf("Quitar control", "Cortar"), acciones(1))
        // A tap at fractions (0.5, 0.25) becomes a stroke at half the width and a quarter of the
        // height, checked within one pixel.
        ay.tocar(0.5, 0.25)
        esperar { gestos.size == 1 }
        val b = android.graphics.RectF()
        gestos[0].description().getStroke(0).path.computeBounds(b, true)
        val m = app.resources.displayMetrics
        assertEquals(m.widthPixels / 2f, b.left, 1f)
        assertEquals(m.heightPixels / 4f, b.top, 1f)

        // The on-screen button revokes control just as the notification action does.
        tocar(a, "Quitar control")
        assertFalse(Sesion.controlActivo)
        // Once control is revoked this tap must be dropped. grabar(false) is sent after it on the
        // same control channel, so seeing grabando go false means the tap was already handled.
        ay.tocar(0.1, 0.1)
        ay.grabar(false)
        esperar { !Sesion.grabando && recibio(ay, "control") }
        assertEquals(1, gestos.size)
        // After the session ends, with Control still connected, the start screen reports control
        // as enabled.
        Sesion.cortar()
        assertTrue(textos(a).contains("Dejar que te manejen: activado (igual te pide permiso cada vez)."))
    }

    @Test
    fun archivosDeIdaYVuelta() {
        val (a, ay) = compartir()
        // el ayudante ofrece uno con Puente atrás: notificación, y se acepta desde ella
        pantalla.pause().stop()
        // Principal was paused and stopped just before this, so the offer raises notification 2.
        // The 200_000 bytes repeat 0 to 250, giving a payload that is not uniform.
        val datos = ByteArray(200_000) { (it % 251).toByte() }
        ay.ofrecer("foto.jpg", datos)
        esperar { notificacion(2) != null }
        val id = Sesion.archivos!!.lista().single().id
        // The file is accepted through the notification action, using the id of the only item in
        // the list.
        accion("aceptar-archivo", id)
        esperar { Sesion.archivos!!.lista().single().estado == "completo" }
        // The notification is gone once the transfer completes.
        assertNull(notificacion(2))
        val fila = Medios.filas.entries.last { it.value.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) == "foto.jpg" }
        assertEquals("Download/Puente", fila.value.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(0, fila.value.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        // The saved row sits under Download/Puente, is no longer pending, and holds exactly the
        // bytes sent.
        assertArrayEquals(datos, app.contentResolver.openInputStream(fila.key)!!.use { it.readBytes() })

        // el teléfono manda uno elegido con "Mandar un archivo"
        pantalla.start().resume()
        // A file is placed in Medios so the picker result below has something to send.
        val uri = app.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "nota.txt") })!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write("hola".toByteArray()) }
        tocar(a, "Mandar un archivo")
        // The picker's result is answered with the uri of that file.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent().setData(uri))
        esperar { ay.recibidos["nota.txt"] != null && Sesion.archivos!!.lista().last().estado == "completo" }
        // Both transfers also have to appear as "completo" records on the server.
        assertEquals("hola", String(ay.recibidos.getValue("nota.txt")))
        // los dos quedaron registrados en el servidor
        esperar { servidor.registros.count { it.optString("resultado") == "completo" } >= 2 }
    }

    @Test
    fun reglasDeArchivos() {
        val (_, ay) = compartir()
        val lista = { Sesion.archivos!!.lista() }
        // A size one byte over Archivos.MAXIMO is refused without being accepted, and the helper
        // is told the reason "grande".
        ay.ofrecer("enorme.iso", ByteArray(0), tamano = Archivos.MAXIMO + 1)
        esperar { lista().size == 1 }
        assertEquals("rechazado", lista()[0].estado)
        esperar { ay.mensajes.any { it.optString("motivo") == "grande" } }

        val datos = ByteArray(1000) { 7 }
        // Two bad transfers of the same 1000 bytes. The first announces the right size with a
        // wrong hash, and the second announces 500 bytes with the correct hash. Both must end in
        // "error".
        for ((tamano, hash) in listOf(1000L to "0".repeat(64), 500L to Archivos.hex(java.security.MessageDigest.getInstance("SHA-256").digest(datos)))) {
            val id = ay.ofrecer("x.bin", datos, tamano = tamano, sha256 = hash)
            esperar { lista().any { it.id == id } }
            Sesion.archivos!!.aceptar(id)
            esperar { lista().first { it.id == id }.estado == "error" }
        }
        // The first item is the refused one; the error messages follow in the same order as the
        // two cases.
        assertEquals(listOf("Llegó distinto de lo que se mandó; se descartó.", "Llegó más de lo anunciado."), lista().drop(1).map { it.mensaje })

        // un archivo que da menos bytes que su tamaño anunciado se cancela con error
        val uri = app.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "corto.txt"); put("_size", 10L) })!!
        // The row announces 10 bytes through _size, but its file holds only the 4 bytes of "hola".
        app.contentResolver.openOutputStream(uri)!!.use { it.write("hola".toByteArray()) }
        Sesion.archivos!!.enviar(uri)
        esperar { lista().any { it.nombre == "corto.txt" } }
        val corto = lista().first { it.nombre == "corto.txt" }
        // The short file ends in error, and the helper gets a "cancelar" carrying its id.
        esperar { corto.estado == "error" && ay.mensajes.any { it.optString("t") == "cancelar" && it.optString("id") == corto.id } }
    }

    @Test
    fun tvConPermisoNegadoYDado() {
        // The TV side registers its code with the server before the phone enters it.
        val tv = Ayudante(direccion, "TV del living")
        tv.tv("654321")
        val a = abrir()
        val campo = vistas(a.window.decorView).filterIsInstance<EditText>().first { it.hint.startsWith("Código de la TV") }
        campo.setText("654321")
        tocar(a, "Mostrar en la TV")
        // Refused consent leaves a message, and the entered code stays in the field so the person
        // can retry.
        consentir(a, false)
        assertEquals("No diste permiso para mostrar la pantalla.", Sesion.mensaje)
        assertEquals("654321", campo.text.toString())

        tocar(a, "Mostrar en la TV")
        consentir(a, true)
        esperar { Sesion.etapa == Sesion.Etapa.COMPARTIENDO && tv.conectado }
        assertTrue(textos(a).contains("Estás mostrando tu pantalla en «TV del living»"))
        // TV mode offers no file sending and creates no Archivos.
        assertFalse(textos(a).contains("Mandar un archivo"))
        assertNull(Sesion.archivos)
    }
}
