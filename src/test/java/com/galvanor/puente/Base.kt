/*
 * Common setup for the Robolectric tests: one local signalling server for the whole run, the
 * "servidor" preference pointed at it before each test, and Medios registered as the MediaStore
 * provider. abrir, tocar, consentir and accion act as the person and the system would. esperar
 * drains the main looper until a condition holds, because socket callbacks only take effect once
 * their posted tasks run. compartir chains these into a full accepted session, and despues ends
 * whatever a test left open.
 */
package com.galvanor.puente

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.galvanor.puente.stubs.Ayudante
import com.galvanor.puente.stubs.ServidorSenales
import java.io.File
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** Lo común: el servidor de señales en este equipo, la preferencia "servidor", y esperar. */
@RunWith(RobolectricTestRunner::class)
abstract class Base {
    /**
     * Kept in the companion, so one server serves every test; the lazy value starts it on first
     * use and keeps its address.
     */
    companion object {
        val servidor = ServidorSenales()
        val direccion by lazy { servidor.arrancar() }
    }

    lateinit var app: Application
    lateinit var pantalla: ActivityController<Principal>
    var servicio: ServiceController<ServicioPantalla>? = null

    @Before
    fun antes() {
        app = RuntimeEnvironment.getApplication()
        // Written before Principal is built, so Sesion reads this address when it first connects.
        app.getSharedPreferences("puente", 0).edit().putString("servidor", direccion).commit()
        // Content resolver calls for the MediaStore authority go to Medios.
        Robolectric.setupContentProvider(Medios::class.java, MediaStore.AUTHORITY)
    }

    @After
    fun despues() {
        servicio?.destroy()
        // A test that never opened Principal has no session to end.
        if (!::pantalla.isInitialized) return
        // Both calls are made because a test may end either during a session or while a code is
        // pending.
        Sesion.cortar()
        Sesion.cancelarCodigo()
        // Cleared so the next test does not send gestures to a service from this one.
        Control.instancia = null
    }

    fun abrir(): Principal {
        // setup takes the activity through create, start and resume.
        pantalla = Robolectric.buildActivity(Principal::class.java).setup()
        esperar { Sesion.enLinea }
        return pantalla.get()
    }

    fun esperar(cond: () -> Boolean) {
        // Up to 1000 rounds of draining the main looper and sleeping 10 ms, roughly ten seconds
        // before failing; the sleep gives socket threads time to post.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("no pasó a tiempo")
    }

    /**
     * Depth-first, with each parent listed before its children.
     */
    fun vistas(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())

    /**
     * A view counts only if it and every ancestor are VISIBLE; the root has no View parent and
     * ends the check.
     */
    fun visible(v: View): Boolean = v.visibility == View.VISIBLE && (v.parent as? View)?.let { visible(it) } ?: true

    /** Los textos que se ven, en orden. */
    fun textos(a: Activity) = vistas(a.window.decorView).filter { it is TextView && visible(it) }.map { (it as TextView).text.toString() }

    fun tocar(a: Activity, texto: String) {
        // Pending posted tasks run first so the screen shows the latest state; first throws when
        // no visible button has that text.
        shadowOf(Looper.getMainLooper()).idle()
        (vistas(a.window.decorView).first { it is Button && it.text == texto && visible(it) }).performClick()
    }

    /** La respuesta al pedido de permiso para capturar; con permiso, el sistema arranca ServicioPantalla. */
    fun consentir(a: Activity, si: Boolean) {
        // The consent request is the next activity the app started for a result.
        val pedido = shadowOf(a).nextStartedActivityForResult
        // Consent returns RESULT_OK with an empty Intent, and refusal returns RESULT_CANCELED with
        // no data.
        shadowOf(a).receiveResult(pedido.intent, if (si) Activity.RESULT_OK else Activity.RESULT_CANCELED, if (si) Intent() else null)
        // On consent, the service the app started is built from its intent and taken through
        // create and one start command.
        if (si) servicio = Robolectric.buildService(ServicioPantalla::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /** Pide ayuda, el ayudante entra con el código y la persona acepta. */
    fun compartir(): Pair<Principal, Ayudante> {
        val a = abrir()
        val ay = Ayudante(direccion, "Ana")
        tocar(a, "Pedir ayuda")
        esperar { Sesion.etapa == Sesion.Etapa.CODIGO }
        // The helper joins with the code that Sesion received.
        ay.unirse(Sesion.codigo!!)
        esperar { Sesion.etapa == Sesion.Etapa.SOLICITUD }
        tocar(a, "Aceptar y mostrar la pantalla")
        consentir(a, true)
        esperar { Sesion.etapa == Sesion.Etapa.COMPARTIENDO && ay.conectado }
        return a to ay
    }

    /** Una acción de la notificación, como la manda el sistema a ServicioPantalla. */
    fun accion(accion: String, id: String? = null) {
        // Delivered as a new start command to the service already running, then the main looper is
        // drained.
        servicio!!.withIntent(Intent(app, ServicioPantalla::class.java).setAction(accion).putExtra("id", id)).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** MediaStore de prueba: filas en memoria y cada archivo en un archivo temporal. */
class Medios : ContentProvider() {
    /**
     * Static, so rows outlive any provider instance; ultima numbers new rows.
     */
    companion object { val filas = LinkedHashMap<Uri, ContentValues>(); var ultima = 0 }
    private val dir by lazy { File(context!!.cacheDir, "medios").apply { mkdirs() } }
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * Each insert appends the next number, e.g. the third insert ends in "/3"; the values are
     * copied, not kept.
     */
    override fun insert(uri: Uri, v: ContentValues?): Uri = Uri.withAppendedPath(uri, "${++ultima}").also { filas[it] = ContentValues(v) }
    /**
     * Merges new values into an existing row, and returns 0 for an unknown uri.
     */
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = filas[uri]?.let { it.putAll(v); 1 } ?: 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = if (filas.remove(uri) != null) 1 else 0
    override fun openFile(uri: Uri, modo: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(modo))
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
        val v = filas.getValue(uri)
        // One row with the requested columns. _size falls back to the file's length, and getValue
        // throws for an unknown uri.
        return MatrixCursor(p).apply { addRow(p!!.map { if (it == "_size") v.getAsLong("_size") ?: File(dir, uri.lastPathSegment!!).length() else v.get(it) }) }
    }
}
