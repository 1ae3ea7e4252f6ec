/*
 * The start: Robolectric is the host here, as a phone's launcher would be. It starts the
 * stand-in signalling server on this machine (Base), points "servidor" at it, opens Principal, or
 * Tele with -Dpantalla=Tele, and prints what the screen shows. Left out of the plain `mvn test`;
 * run as `mvn -q test -Dtest=Arranque`.
 */
package com.galvanor.puente

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class Arranque : Base() {

    @Test
    fun arrancar() {
        if (System.getProperty("pantalla") == "Tele") {
            val tele = Robolectric.buildActivity(Tele::class.java).setup().get()
            val web = tele.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            println("Tele carga ${shadowOf(web).lastLoadedUrl}")
            return
        }
        val a = abrir()
        for (v in vistas(a.window.decorView).filter { it is TextView && visible(it) }) println(when (v) {
            is Button -> "[ ${v.text} ]"
            is EditText -> "[ ${v.text.ifEmpty { v.hint }} ___ ]"
            else -> (v as TextView).text
        })
    }
}
