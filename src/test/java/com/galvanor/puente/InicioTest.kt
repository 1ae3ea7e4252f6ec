/*
 * Checks the start screen and Tele without a session. The tests cover the online status with the
 * saved name, the panel button with and without a browser, and the refusal of a five-digit TV
 * code. They also cover Tele's error page, its timed reload and its back handling.
 */
package com.galvanor.puente

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class InicioTest : Base() {

    @Test
    fun arrancaEnLineaConElNombreGuardado() {
        // Saved before opening, so Principal shows this name.
        app.getSharedPreferences("puente", 0).edit().putString("equipo", "Celular Centro").commit()
        val a = abrir()
        val t = textos(a)
        assertTrue(t.contains("● En línea"))
        assertTrue(t.contains("Celular Centro"))
        assertTrue(t.contains("Dejar que te manejen: desactivado. Sin esto sólo pueden mirar."))
        // el icono sale de los recursos empaquetados, con el id de R.java
        assertEquals(0xFF3A5BD9.toInt(), a.getColor(R.color.fondo_icono))
    }

    @Test
    fun abrirElPanelConYSinNavegador() {
        val a = abrir()
        tocar(a, "Abrir el panel")
        // The first tap starts a viewing activity for the panel's address.
        assertEquals(Uri.parse("https://ayuda.example/puente/admin/"), shadowOf(a).nextStartedActivity.data)
        // From here Robolectric only starts activities that resolve, so the second tap finds no
        // browser and the message appears.
        shadowOf(app).checkActivities(true)
        tocar(a, "Abrir el panel")
        assertTrue(textos(a).contains("No hay un navegador para abrir el panel."))
    }

    @Test
    fun codigoDeTvDeCincoNumerosNoSirve() {
        val a = abrir()
        val campo = vistas(a.window.decorView).filterIsInstance<EditText>().first { it.hint.startsWith("Código de la TV") }
        campo.setText("12345")
        tocar(a, "Mostrar en la TV")
        // Five digits get a field error, and TV mode stays off.
        assertEquals("Son 6 números", campo.error)
        assertFalse(Sesion.modoTv)
    }

    @Test
    fun teleCargaEsperaReintentaYAtras() {
        val tele = Robolectric.buildActivity(Tele::class.java).setup()
        val web = tele.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val sw = shadowOf(web)
        // Tele loads its page as soon as it is created.
        assertEquals(Tele.PAGINA, sw.lastLoadedUrl)
        // A main-frame request for that same page, so the error counts as a failure of the page
        // itself.
        val pedido = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(Tele.PAGINA)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        sw.webViewClient.onReceivedError(web, pedido, object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "sin red"
        })
        // The error replaces the page with local HTML that waits for the network.
        assertTrue(sw.lastLoadDataWithBaseURL.data.contains("esperando internet"))
        web.loadUrl("about:blank") // marca: la recarga la tiene que pisar a los 5 s
        // After 4 s the marker still stands; one more second reaches 5 s, and the page is loaded
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals("about:blank", sw.lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(Tele.PAGINA, sw.lastLoadedUrl)

        // Back is first offered to the page through JavaScript. "true" means the page handled it
        // and Tele stays open, while "false" lets Tele finish.
        tele.get().onBackPressed()
        sw.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(tele.get().isFinishing)
        tele.get().onBackPressed()
        sw.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(tele.get().isFinishing)
    }
}
