/*
 * The accessibility service that performs the helper's gestures. instancia is set while the
 * system has the service connected; Sesion hands it taps and swipes, as fractions of the screen,
 * only while the person allows control.
 */
package com.galvanor.puente

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.view.accessibility.AccessibilityEvent

class Control : AccessibilityService() {

    companion object {
        @Volatile
        var instancia: Control? = null
    }

    public override fun onServiceConnected() {
        instancia = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instancia = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instancia = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(e: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    fun tocar(x: Float, y: Float) = deslizar(x, y, x, y, 50)

    fun deslizar(x1: Float, y1: Float, x2: Float, y2: Float, ms: Long) {
        val m = resources.displayMetrics
        val trazo = Path().apply {
            moveTo(x1 * m.widthPixels, y1 * m.heightPixels)
            lineTo(x2 * m.widthPixels, y2 * m.heightPixels)
        }
        val gesto = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(trazo, 0, maxOf(1L, ms)))
            .build()
        dispatchGesture(gesto, null, null)
    }
}
