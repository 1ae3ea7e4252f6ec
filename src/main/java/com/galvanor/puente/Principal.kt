/*
 * Builds the app's only screen in code, with no layout files, as stacked sections for the start,
 * waiting-code, incoming-request and running-session stages, and shows at most one of them based
 * on Sesion.etapa. Buttons pass the user's choices to Sesion, ServicioPantalla and
 * Sesion.archivos. Screen-capture consent and file picking come back through onActivityResult,
 * told apart by the three request codes. While the activity is visible it registers pintarCb with
 * Sesion so state changes repaint the screen, and a one-second tick refreshes the code's
 * countdown. The phone name typed here is saved under "equipo" and restored when the screen is
 * built.
 */
package com.galvanor.puente

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

class Principal : Activity() {

    /**
     * Private preferences file "puente". The only key used here is "equipo", and both the help
     * button and the TV button write it before calling Sesion.
     */
    private val prefs by lazy { getSharedPreferences("puente", MODE_PRIVATE) }

    // —— arriba ———————————————————————————————————————————————————————————————
    private lateinit var estadoRed: TextView
    /**
     * Shows Sesion.mensaje in red, but only on the start stage.
     */
    private lateinit var mensaje: TextView

    // —— inicio ———————————————————————————————————————————————————————————————
    private lateinit var vInicio: LinearLayout
    /**
     * Assigned after the TV button is added, which is fine because the button lambdas read it only
     * on click, once onCreate has finished.
     */
    private lateinit var inputEquipo: EditText
    private lateinit var permisoControl: TextView
    private lateinit var btnActivarControl: Button

    // —— el código, esperando ———————————————————————————————————————————————————
    private lateinit var vCodigo: LinearLayout
    /**
     * Shows the nine-digit code grouped 3-3-3 by pintar.
     */
    private lateinit var codigo: TextView
    private lateinit var vence: TextView

    // —— alguien llamó ——————————————————————————————————————————————————————————
    private lateinit var vSolicitud: LinearLayout
    private lateinit var solicitudTitulo: TextView

    // —— andando ————————————————————————————————————————————————————————————————
    private lateinit var vSesion: LinearLayout
    private lateinit var aviso: TextView
    private lateinit var detalle: TextView
    /**
     * Visible only while Sesion.controlPedido is true.
     */
    private lateinit var cajaControl: LinearLayout
    private lateinit var controlTitulo: TextView
    private lateinit var btnQuitar: Button
    private lateinit var btnArchivo: Button
    private lateinit var btnDescargas: Button
    /**
     * Rebuilt from scratch on every pintar.
     */
    private lateinit var listaArchivos: LinearLayout

    // —— modo TV: el código de 6 que aparece en la pantalla ajena ———————————————
    private lateinit var inputTv: EditText

    /**
     * Bound to the main looper so tic and its view updates run on the UI thread.
     */
    private val reloj = Handler(Looper.getMainLooper())
    /**
     * Kept as one stored instance so onStop hands dejarDeEscuchar the same object that onStart
     * gave escuchar. A new lambda there would be a different object.
     */
    private val pintarCb: () -> Unit = { pintar() }
    /**
     * Reposts itself every 1000 ms until onStop removes it. pintarVence does nothing outside the
     * CODIGO stage.
     */
    private val tic = object : Runnable {
        override fun run() { pintarVence(); reloj.postDelayed(this, 1000) }
    }

    /**
     * Label for a transfer's estado when the transfer has no mensaje of its own. pintarArchivos
     * falls back to the raw string for keys not listed here.
     */
    private val TEXTO_ESTADO = mapOf(
        "esperando" to "Esperando que la otra persona lo acepte…",
        "ofrecido" to "Te lo quieren mandar.",
        "aceptado" to "Por empezar…",
        "enviando" to "Enviando…",
        "recibiendo" to "Recibiendo…",
        "esperando-confirmacion" to "Comprobando…",
        "completo" to "Listo.",
        "cancelado" to "Cancelado.",
        "rechazado" to "No se aceptó.",
        "error" to "Falló.",
    )

    // —— helpers de UI ——————————————————————————————————————————————————————————

    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * Default is 16sp, not bold, with 4dp vertical padding.
     */
    private fun texto(t: String = "", tam: Float = 16f, negrita: Boolean = false) = TextView(this).apply {
        text = t
        textSize = tam
        if (negrita) setTypeface(typeface, Typeface.BOLD)
        setPadding(0, dp(4), 0, dp(4))
    }

    /**
     * With a color, the button gets a 10dp rounded fill, white text and larger padding. Without
     * one it keeps the platform look. Either way it is full width (-1) with wrap-content height
     * (-2) and an 8dp top margin.
     */
    private fun boton(t: String, color: Int? = null, f: () -> Unit) = Button(this).apply {
        text = t
        isAllCaps = false
        textSize = 16f
        if (color != null) {
            setTextColor(0xFFFFFFFF.toInt())
            background = GradientDrawable().also {
                it.setColor(color); it.cornerRadius = dp(10).toFloat()
            }
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        setOnClickListener { f() }
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
    }

    private fun seccion() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    // —— ciclo de vida ——————————————————————————————————————————————————————————

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sesion is set up before any view is built or any Sesion state is read by pintar.
        super.onCreate(savedInstanceState)
        Sesion.iniciar(this)
        actionBar?.hide()

        val raiz = seccion().apply { setPadding(dp(20), dp(16), dp(20), dp(24)) }

        // isFillViewport lets short content still stretch to the scroll view's height.
        val scroll = ScrollView(this).apply { addView(raiz); isFillViewport = true }
        // deja lugar para las barras del sistema y el teclado
        scroll.setOnApplyWindowInsetsListener { v, ins ->
            val b = ins.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
            // Pads by the larger combined system-bar and keyboard insets, then returns them
            // unconsumed.
            v.setPadding(b.left, b.top, b.right, b.bottom)
            ins
        }
        setContentView(scroll)

        raiz.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The title takes weight 1, which pushes estadoRed to the right end of the row.
            addView(texto("Puente", 26f, negrita = true), LinearLayout.LayoutParams(0, -2, 1f))
            estadoRed = texto("", 13f).also { addView(it) }
        })
        raiz.addView(texto("", 15f).also { mensaje = it; it.setTextColor(ROJO) })

        // —— inicio ——————————————————————————————————————————————————————————————
        vInicio = seccion().also { raiz.addView(it) }
        vInicio.addView(texto("Para que alguien de Tienda Ejemplo vea tu pantalla y, si vos querés, maneje el teléfono."))
        vInicio.addView(boton("Pedir ayuda", AZUL) {
            val nombre = inputEquipo.text.toString().trim()
            // Saves the name first so it survives even if the request fails.
            prefs.edit().putString("equipo", nombre).apply()
            Sesion.pedirAyuda(nombre)
        })

        // Las computadoras no están en ninguna pantalla de ACÁ: están en el panel.
        vInicio.addView(texto("Mis computadoras", 18f, negrita = true).apply { setPadding(0, dp(24), 0, 0) })
        vInicio.addView(texto("Entrá con tu cuenta (Apple, Google, Facebook o correo) para registrar tus computadoras y manejarlas desde acá.", 14f))
        vInicio.addView(boton("Abrir el panel") {
            // If nothing can open the link, the error goes to mensaje instead of crashing.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PANEL))) }
            catch (e: ActivityNotFoundException) { mensaje.text = "No hay un navegador para abrir el panel."; mensaje.visibility = View.VISIBLE }
        })

        vInicio.addView(texto("Mostrar en la TV", 18f, negrita = true).apply { setPadding(0, dp(24), 0, 0) })
        vInicio.addView(texto("Escribí el código que aparece en la TV. La TV sólo mira: no puede manejar nada.", 14f))
        // Number keyboard, capped at 6 characters by the filter.
        inputTv = EditText(this).apply {
            hint = "Código de la TV (6 números)"
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(6))
        }
        vInicio.addView(inputTv)
        vInicio.addView(boton("Mostrar en la TV", AZUL) {
            // Non-digits are stripped again and exactly 6 are required. For example, "12345" sets
            // the field error and nothing else happens.
            val codigo = inputTv.text.toString().filter { it.isDigit() }
            if (codigo.length != 6) { inputTv.error = "Son 6 números"; return@boton }
            val nombre = inputEquipo.text.toString().trim()
            prefs.edit().putString("equipo", nombre).apply()
            // The TV target is prepared before consent is asked. If the user declines,
            // onActivityResult undoes it with cancelarTv.
            Sesion.prepararTv(codigo, nombre)
            pedirCaptura(PEDIR_CAPTURA_TV)
        })

        vInicio.addView(texto("Nombre de este teléfono", 13f).apply { setPadding(0, dp(20), 0, 0) })
        inputEquipo = EditText(this).apply {
            hint = "Por ejemplo «Celular Centro»"
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            // Restores the saved name, or an empty field if none is saved.
            setText(prefs.getString("equipo", ""))
        }
        vInicio.addView(inputEquipo)

        permisoControl = texto("", 14f).apply { setPadding(0, dp(16), 0, 0) }
        vInicio.addView(permisoControl)
        // Opens the system accessibility settings. pintar hides this button once Control.instancia
        // exists.
        btnActivarControl = boton("Activar en Accesibilidad") {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        vInicio.addView(btnActivarControl)

        // —— el código, esperando —————————————————————————————————————————————————
        vCodigo = seccion().also { raiz.addView(it) }
        vCodigo.addView(texto("Pasale este código a quien te ayuda:"))
        codigo = texto("", 44f, negrita = true).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(16), 0, dp(8))
            // Selectable so the code can be copied and sent.
            setTextIsSelectable(true)
        }
        vCodigo.addView(codigo)
        vence = texto("", 14f).apply { gravity = Gravity.CENTER }
        vCodigo.addView(vence)
        // Returns to the start through Sesion's state change and the repaint that follows.
        vCodigo.addView(boton("Cancelar") { Sesion.cancelarCodigo() })

        // —— alguien llamó ————————————————————————————————————————————————————————
        vSolicitud = seccion().also { raiz.addView(it) }
        solicitudTitulo = texto("", 20f, negrita = true).also { vSolicitud.addView(it) }
        vSolicitud.addView(texto("Si no sabés quién es, rechazá. Después te va a pedir aparte permiso para manejar el teléfono.", 15f))
        // Accepting does not notify Sesion directly. It first asks for screen-capture consent with
        // PEDIR_CAPTURA, and onActivityResult then either starts ServicioPantalla or rejects the
        // request with a reason.
        vSolicitud.addView(boton("Aceptar y mostrar la pantalla", AZUL) { pedirCaptura() })
        vSolicitud.addView(boton("Rechazar") { Sesion.rechazar() })

        // —— andando ──────────────────────────────────────────────────────────────
        vSesion = seccion().also { raiz.addView(it) }

        // White bold text on a red rounded banner, so the ongoing session stays visible.
        aviso = texto("", 17f, negrita = true).apply {
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(dp(14), dp(12), dp(14), dp(12))
            background = GradientDrawable().also {
                it.setColor(ROJO); it.cornerRadius = dp(10).toFloat()
            }
        }
        vSesion.addView(aviso)

        detalle = texto("", 14f).also { vSesion.addView(it) }

        // caja del pedido de control remoto
        cajaControl = seccion().apply { setPadding(0, dp(8), 0, dp(8)) }
        controlTitulo = texto("", 17f, negrita = true).also { cajaControl.addView(it) }
        // The choice is handled by Sesion. pintar hides this box when controlPedido becomes false.
        cajaControl.addView(boton("Permitir", AZUL) { Sesion.permitirControl() })
        cajaControl.addView(boton("No") { Sesion.negarControl() })
        vSesion.addView(cajaControl)

        // Shown only while Sesion.controlActivo is true.
        btnQuitar = boton("Quitar control", ROJO) { Sesion.quitarControl() }
        vSesion.addView(btnQuitar)

        btnArchivo = boton("Mandar un archivo") {
            // Any openable document of any type. The chosen Uri is handed to Sesion.archivos in
            // onActivityResult.
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                ELEGIR_ARCHIVO)
        }
        vSesion.addView(btnArchivo)
        listaArchivos = seccion().also { vSesion.addView(it) }

        btnDescargas = boton("Ver Descargas") {
            startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
        }
        vSesion.addView(btnDescargas)

        vSesion.addView(boton("Cortar", ROJO) { Sesion.cortar() })

        // Notification permission is a runtime permission only from API 33. Request code 1 is not
        // looked at in this class.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    override fun onStart() {
        super.onStart()
        // Listener first, then the foreground flag, then an immediate paint, because changes made
        // while stopped were not drawn. Only after that does the tick start.
        Sesion.escuchar(pintarCb)
        Sesion.primerPlano(true)
        pintar()
        reloj.post(tic)
    }

    override fun onStop() {
        // Mirrors onStart so no callback or tick touches the views while the activity is stopped.
        Sesion.dejarDeEscuchar(pintarCb)
        Sesion.primerPlano(false)
        reloj.removeCallbacks(tic)
        super.onStop()
    }

    private fun pintarVence() {
        if (Sesion.etapa != Sesion.Etapa.CODIGO) return
        // For example, a deadline 125,400 ms away gives 125 s, shown as "2:05". A deadline already
        // passed clamps to 0 and shows "0:00".
        val seg = maxOf(0L, (Sesion.vence - System.currentTimeMillis()) / 1000)
        vence.text = "Vence en ${seg / 60}:${"%02d".format(seg % 60)}. Sirve una sola vez."
    }

    /**
     * The codigo parameter picks the request code, so the same consent flow serves both an
     * accepted request and TV mode.
     */
    private fun pedirCaptura(codigo: Int = PEDIR_CAPTURA) {
        val autorizador = getSystemService(MediaProjectionManager::class.java)
        val intent = if (Build.VERSION.SDK_INT >= 34) {
            // From API 34 the consent is requested for the default display through a
            // MediaProjectionConfig.
            autorizador.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        } else {
            autorizador.createScreenCaptureIntent()
        }
        startActivityForResult(intent, codigo)
    }

    @Deprecated("Activity sin androidx")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            PEDIR_CAPTURA -> {
                // Both OK and non-null data are needed, since the data Intent is what
                // ServicioPantalla captures with.
                if (resultCode == RESULT_OK && data != null) ServicioPantalla.empezar(this, data)
                else Sesion.rechazar("No diste permiso para mostrar la pantalla, así que se rechazó.")
            }
            // If there is no Uri or no file session, the pick is ignored silently.
            ELEGIR_ARCHIVO -> data?.data?.let { Sesion.archivos?.enviar(it) }
            PEDIR_CAPTURA_TV -> {
                if (resultCode == RESULT_OK && data != null) {
                    // Clears the TV code only once consent is given, so a declined attempt keeps
                    // it for a retry.
                    inputTv.setText("")
                    ServicioPantalla.empezar(this, data)
                } else Sesion.cancelarTv("No diste permiso para mostrar la pantalla.")
            }
        }
    }

    // —— pintar ————————————————————————————————————————————————————————————————

    private fun pintar() {
        // Read once so every visibility decision below uses the same stage.
        val etapa = Sesion.etapa

        estadoRed.text = if (Sesion.enLinea) "● En línea" else "Sin conexión"
        estadoRed.setTextColor(if (Sesion.enLinea) 0xFF2F8A4C.toInt() else 0xFF888888.toInt())
        mensaje.text = Sesion.mensaje ?: ""
        // Shown only when there is a message and the stage is INICIO.
        mensaje.visibility = if (Sesion.mensaje != null && etapa == Sesion.Etapa.INICIO) View.VISIBLE else View.GONE

        vInicio.visibility = if (etapa == Sesion.Etapa.INICIO) View.VISIBLE else View.GONE
        val ctl = Control.instancia
        // Whether Control.instancia exists decides both this text and the visibility of the
        // activate button.
        permisoControl.text = if (ctl != null) "Dejar que te manejen: activado (igual te pide permiso cada vez)."
            else "Dejar que te manejen: desactivado. Sin esto sólo pueden mirar."
        btnActivarControl.visibility = if (ctl != null) View.GONE else View.VISIBLE

        vCodigo.visibility = if (etapa == Sesion.Etapa.CODIGO || etapa == Sesion.Etapa.PIDIENDO) View.VISIBLE else View.GONE
        // "123456789" becomes "123 456 789". A string without nine consecutive digits stays as it
        // is, and null shows "…".
        codigo.text = Sesion.codigo?.replace(Regex("(\\d{3})(\\d{3})(\\d{3})"), "$1 $2 $3") ?: "…"
        // In PIDIENDO the code is not here yet, so a fixed text replaces the countdown.
        if (etapa == Sesion.Etapa.PIDIENDO) vence.text = "Pidiendo código…" else pintarVence()

        vSolicitud.visibility = if (etapa == Sesion.Etapa.SOLICITUD) View.VISIBLE else View.GONE
        // Set even while hidden, so the text is already current when the section appears.
        solicitudTitulo.text = "«${Sesion.nombreOtro}» quiere ver tu pantalla"

        val andando = etapa == Sesion.Etapa.CONECTANDO || etapa == Sesion.Etapa.COMPARTIENDO
        vSesion.visibility = if (andando) View.VISIBLE else View.GONE
        // Outside CONECTANDO and COMPARTIENDO this skips the session widgets and the file list.
        if (!andando) return

        val nombre = Sesion.nombreOtro
        // The first match wins: connecting, then TV mode, then control, then recording, then plain
        // sharing.
        aviso.text = when {
            etapa == Sesion.Etapa.CONECTANDO -> "Conectando con $nombre…"
            Sesion.modoTv -> "Estás mostrando tu pantalla en «$nombre»"
            Sesion.controlActivo -> "$nombre está manejando tu teléfono"
            Sesion.grabando -> "$nombre está grabando tu pantalla"
            else -> "Estás compartiendo tu pantalla con $nombre"
        }

        // The reconnection text replaces the route line. A null or unknown Sesion.conexion shows
        // "conectando…".
        detalle.text = if (Sesion.reconectando) Sesion.textoReconexion else {
            val conexion = mapOf("directa-local" to "directa (misma red)",
                "directa-internet" to "directa (por internet)", "turn" to "por el servidor de respaldo")
            "Conexión: ${conexion[Sesion.conexion] ?: "conectando…"}. Podés salir de Puente: el aviso de arriba tiene «Cortar»."
        }

        cajaControl.visibility = if (Sesion.controlPedido) View.VISIBLE else View.GONE
        controlTitulo.text = "$nombre quiere manejar tu teléfono"

        btnQuitar.visibility = if (Sesion.controlActivo) View.VISIBLE else View.GONE
        // en modo TV no se mandan ni se ven archivos
        btnArchivo.visibility = if (Sesion.modoTv) View.GONE else View.VISIBLE
        btnDescargas.visibility = if (Sesion.modoTv) View.GONE else View.VISIBLE
        // Called on every repaint of a running session, so the transfer progress updates with
        // Sesion's notifications.
        pintarArchivos()
    }

    private fun pintarArchivos() {
        // Views are cleared first, so with no file session the list is left empty.
        listaArchivos.removeAllViews()
        val archivos = Sesion.archivos ?: return
        // Listed in the reverse of lista() order.
        for (a in archivos.lista().reversed()) {
            listaArchivos.addView(seccion().apply {
                setPadding(0, dp(10), 0, dp(4))
                val flecha = if (a.sentido == "sale") "↑ " else "↓ "
                addView(texto("$flecha${a.nombre}", 15f, negrita = true))
                val pct = if (a.estado == "enviando" || a.estado == "recibiendo") {
                    // Integer percentage: 512 done of 2048 gives "25 %". The tamano > 0 check
                    // avoids dividing by zero.
                    if (a.tamano > 0) " ${a.hechos * 100 / a.tamano} %" else ""
                } else ""
                addView(texto("${Archivos.tamanoLegible(a.tamano)} · ${a.mensaje ?: TEXTO_ESTADO[a.estado] ?: a.estado}$pct", 13f))

                // la barra sólo mientras se mueve algo
                if (a.estado == "enviando" || a.estado == "recibiendo") {
                    addView(ProgressBar(this@Principal, null, android.R.attr.progressBarStyleHorizontal).apply {
                        max = 1000
                        // Progress in tenths of a percent: 512 of 2048 gives 250 out of 1000.
                        progress = if (a.tamano > 0) (a.hechos * 1000 / a.tamano).toInt() else 0
                    })
                }
                when (a.estado) {
                    "ofrecido" -> {
                        // The file notification is dismissed before the answer is passed on, so it
                        // doesn't linger after a choice made here.
                        addView(boton("Aceptar", AZUL) { Avisos.cancelarArchivo(this@Principal); Sesion.archivos?.aceptar(a.id) })
                        addView(boton("Rechazar") { Avisos.cancelarArchivo(this@Principal); Sesion.archivos?.rechazar(a.id) })
                    }
                    "aceptado", "enviando", "recibiendo", "esperando" ->
                        addView(boton("Cancelar") { Sesion.archivos?.cancelar(a.id) })
                }
            })
        }
    }

    companion object {
        // el panel web donde se registran las computadoras
        private const val PANEL = "https://ayuda.example/puente/admin/"
        private const val AZUL = 0xFF3A5BD9.toInt()
        private const val ROJO = 0xFFC8372D.toInt()

        /**
         * These three request codes are what onActivityResult switches on.
         */
        private const val PEDIR_CAPTURA = 7
        private const val ELEGIR_ARCHIVO = 8
        private const val PEDIR_CAPTURA_TV = 9
    }
}
