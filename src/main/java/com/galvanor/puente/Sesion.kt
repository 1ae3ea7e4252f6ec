/*
 * The session that Principal and ServicioPantalla drive. It keeps one WebSocket to the signalling
 * server (address under the "puente" preferences key "servidor"), asks it for help codes, takes the
 * helper's request, and owns the org.webrtc peer connection with the screen capturer and the two
 * data channels: "archivos" for Archivos and "control" for the helper's control messages. Every
 * state change happens on the main thread and is followed by avisar: the listeners given to
 * escuchar, then ServicioPantalla.actualizar.
 */
package com.galvanor.puente

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import java.net.URI
import java.nio.ByteBuffer
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper

/**
 * Shared by every screen and service in the process. The public vars are written only inside this
 * object, and the actions that change them end in avisar, either directly or through enMain or
 * volver.
 */
object Sesion {

    /**
     * Stages go INICIO, PIDIENDO (pedirAyuda), CODIGO (server "codigo"), SOLICITUD (server
     * "solicitud"), CONECTANDO (empezarCaptura), then COMPARTIENDO (peer connected); volver drops
     * back to INICIO from any of them. In TV mode prepararTv leaves the stage alone and
     * empezarCaptura goes straight to CONECTANDO.
     */
    enum class Etapa { INICIO, PIDIENDO, CODIGO, SOLICITUD, CONECTANDO, COMPARTIENDO }

    var etapa = Etapa.INICIO; private set
    /**
     * True between the socket's onOpen and onClose; pedirAyuda refuses to ask for a code while it
     * is false.
     */
    var enLinea = false; private set
    /** Por qué se volvió al inicio (código vencido, permiso negado, corte); null si nada. */
    var mensaje: String? = null; private set
    var codigo: String? = null; private set
    /**
     * Epoch milliseconds at which the code lapses, e.g. a "codigo" message with segundos 600
     * received at 1_000_000 ms gives 1_600_000.
     */
    var vence = 0L; private set
    var nombreOtro: String? = null; private set
    var modoTv = false; private set
    /**
     * controlActivo is the person's grant and controlPedido is the helper's pending request;
     * permitirControl turns the second into the first, and terminar clears both.
     */
    var controlActivo = false; private set
    var controlPedido = false; private set
    var grabando = false; private set
    /**
     * Set by the first DISCONNECTED and cleared by CONNECTED or terminar; textoReconexion is only
     * used while this is true.
     */
    var reconectando = false; private set
    var textoReconexion = ""; private set
    /** "directa-local", "directa-internet" o "turn", según el par de candidatos elegido. */
    var conexion: String? = null; private set
    /**
     * Non-null only during a non-TV session: it is created in empezarCaptura and closed and
     * cleared in terminar.
     */
    var archivos: Archivos? = null; private set

    private const val SERVIDOR = "wss://ayuda.example/puente/senal"
    /**
     * Every socket and WebRTC callback is reposted here, and the vencer and rendirse timers are
     * posted here too, so removeCallbacks can cancel them.
     */
    private val principal = Handler(Looper.getMainLooper())
    private val oyentes = mutableListOf<() -> Unit>()
    private lateinit var app: Context
    private var ws: WebSocketClient? = null
    /**
     * Set through primerPlano; while it is true, an offered file raises no notification 2.
     */
    private var enFrente = false
    /**
     * This phone's name, sent to the server with "pedir" and with "mostrar".
     */
    private var equipo = ""
    private var tvCodigo: String? = null
    private var pc: PeerConnection? = null
    private var captura: ScreenCapturerAndroid? = null
    private var control: DataChannel? = null

    /**
     * Fires when the code runs out: it tells the server to drop the code, then returns to the
     * start with the reason. It is posted on "codigo" and removed on "solicitud" and in volver.
     */
    private val vencer = Runnable {
        mandar(JSONObject().put("t", "cancelar"))
        volver("El código venció. Pedí otro.")
    }
    /**
     * Posted 15 s after the first disconnect. CONNECTED or terminar removes it; otherwise it ends
     * the session with this reason.
     */
    private val rendirse = Runnable { terminar("Se perdió la conexión con $nombreOtro.") }

    // —— servidor ————————————————————————————————————————————————————————————

    /** Se llama en cada onCreate de Principal; la conexión se abre una sola vez. */
    fun iniciar(ctx: Context) {
        // The context is refreshed on every call, while the socket is only created when ws is
        // still null.
        app = ctx.applicationContext
        if (ws == null) conectar()
    }

    private fun conectar() {
        // A saved "servidor" preference replaces the built-in address; getString returns the given
        // default when the key is missing.
        val url = app.getSharedPreferences("puente", Context.MODE_PRIVATE).getString("servidor", SERVIDOR)!!
        ws = object : WebSocketClient(URI(url)) {
            // These callbacks run on the socket library's own thread, so each one moves its work
            // to the main looper through enMain, which then calls avisar.
            override fun onOpen(h: ServerHandshake) = enMain { enLinea = true }
            override fun onMessage(texto: String) = enMain { alMensaje(JSONObject(texto)) }
            override fun onError(e: Exception) {}
            override fun onClose(code: Int, reason: String?, remote: Boolean) = enMain {
                enLinea = false
                // se reintenta hasta que vuelva la red
                principal.postDelayed({ if (ws === this) conectar() }, 3000)
            }
        }.also { it.connect() }
    }

    private fun mandar(m: JSONObject) {
        // Sends only while the socket is open; otherwise the message is dropped rather than
        // queued, so a "cancelar" sent offline never reaches the server.
        ws?.takeIf { it.isOpen }?.send(m.toString())
    }

    private fun enMain(f: () -> Unit) {
        // f and avisar run in one posted task, so listeners always see the state that f left.
        principal.post { f(); avisar() }
    }

    private fun avisar() {
        // A copy is iterated so a listener may call escuchar or dejarDeEscuchar while it is being
        // notified.
        oyentes.toList().forEach { it() }
        ServicioPantalla.actualizar(app)
    }

    fun escuchar(cb: () -> Unit) { oyentes += cb }

    fun dejarDeEscuchar(cb: () -> Unit) { oyentes -= cb }

    fun primerPlano(si: Boolean) { enFrente = si }

    private fun alMensaje(m: JSONObject) {
        // Each server message acts only in the state that expects it, so a late or repeated
        // "codigo" or "solicitud" changes nothing. "unido" acts only in TV mode with a live
        // connection, "error" ends a live connection or just resets, "respuesta" and "candidato"
        // are dropped without a connection, and unknown types are ignored.
        when (m.optString("t")) {
            "codigo" -> if (etapa == Etapa.PIDIENDO) {
                codigo = m.getString("codigo")
                // segundos is converted to milliseconds.
                vence = System.currentTimeMillis() + m.getLong("segundos") * 1000
                etapa = Etapa.CODIGO
                // The delay is the time left until vence, about 600_000 ms for segundos 600.
                principal.postDelayed(vencer, vence - System.currentTimeMillis())
            }
            "solicitud" -> if (etapa == Etapa.CODIGO) {
                // The helper arrived in time, so the expiry no longer applies.
                principal.removeCallbacks(vencer)
                nombreOtro = m.optString("nombre")
                etapa = Etapa.SOLICITUD
            }
            "unido" -> if (modoTv && pc != null) { nombreOtro = m.optString("nombre"); ofrecer() }
            "error" -> if (pc != null) terminar(m.optString("motivo")) else volver(m.optString("motivo"))
            "respuesta" -> pc?.setRemoteDescription(Sdp(), SessionDescription(SessionDescription.Type.ANSWER, m.getString("sdp")))
            "candidato" -> pc?.addIceCandidate(IceCandidate(m.getString("sdpMid"), m.getInt("sdpMLineIndex"), m.getString("sdp")))
            "cortar" -> terminar("$nombreOtro cortó la sesión.")
        }
    }

    // —— pedir ayuda —————————————————————————————————————————————————————————

    fun pedirAyuda(nombre: String) {
        equipo = nombre
        // Offline, only the message changes: the stage stays where it was and nothing is sent.
        if (!enLinea) { mensaje = "Sin conexión: probá de nuevo en un rato."; avisar(); return }
        mensaje = null
        codigo = null
        // The stage must be PIDIENDO when the reply is handled, because the "codigo" branch
        // ignores it in any other stage.
        etapa = Etapa.PIDIENDO
        mandar(JSONObject().put("t", "pedir").put("nombre", nombre))
        avisar()
    }

    fun cancelarCodigo() {
        mandar(JSONObject().put("t", "cancelar"))
        volver(null)
    }

    fun rechazar(mensaje: String? = null) {
        mandar(JSONObject().put("t", "rechazar"))
        volver(mensaje)
    }

    /**
     * Resets the request and TV fields only; terminar clears the connection fields before calling
     * here. Removing vencer keeps an old expiry from firing into a later request.
     */
    private fun volver(m: String?) {
        principal.removeCallbacks(vencer)
        etapa = Etapa.INICIO
        codigo = null
        nombreOtro = null
        modoTv = false
        tvCodigo = null
        mensaje = m
        avisar()
    }

    // —— TV ——————————————————————————————————————————————————————————————————

    fun prepararTv(codigo: String, nombre: String) {
        // Only records the TV's code, and nothing goes to the server until empezarCaptura sends
        // "mostrar". "la TV" is the name shown until an "unido" message brings another.
        tvCodigo = codigo
        equipo = nombre
        nombreOtro = "la TV"
        modoTv = true
        mensaje = null
        avisar()
    }

    fun cancelarTv(mensaje: String) = volver(mensaje)

    // —— la sesión ———————————————————————————————————————————————————————————

    fun empezarCaptura(ctx: Context, permiso: Intent) {
        etapa = Etapa.CONECTANDO
        mensaje = null
        conexion = null
        // The factory is initialized again on every capture start, with the application context.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions())
        val fabrica = PeerConnectionFactory.builder().createPeerConnectionFactory()
        // No ICE servers are passed in the configuration; the !! throws if the factory returns no
        // connection.
        val pc = fabrica.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), observador)!!
        this.pc = pc
        // The true argument marks the source as a screencast.
        val fuente = fabrica.createVideoSource(true)
        // si el sistema corta la proyección, se corta la sesión
        captura = ScreenCapturerAndroid(permiso, object : MediaProjection.Callback() {
            // The projection callback is moved to the main looper before cortar, like every other
            // state change.
            override fun onStop() { principal.post { cortar() } }
        }).apply {
            // Frames are captured at the display's current pixel size at 15 fps; rotar later
            // changes only this format.
            initialize(SurfaceTextureHelper.create("puente-captura", null), ctx, fuente.capturerObserver)
            val m = ctx.resources.displayMetrics
            startCapture(m.widthPixels, m.heightPixels, 15)
        }
        // The track is added before any offer is made, so the offer carries the video.
        pc.addTrack(fabrica.createVideoTrack("pantalla", fuente), listOf("puente"))
        if (modoTv) {
            // la TV sólo mira: ni archivos ni control
            mandar(JSONObject().put("t", "mostrar").put("codigo", tvCodigo).put("nombre", equipo))
        } else {
            // Both data channels are created before ofrecer, so the first offer includes them.
            // alCambiar posts an empty step only to get avisar on the main looper, and alOfrecido
            // reads enFrente on that looper too.
            archivos = Archivos(app, pc.createDataChannel("archivos", DataChannel.Init()),
                registrar = { mandar(JSONObject().put("t", "registro").put("registro", it)) },
                alCambiar = { enMain {} },
                alOfrecido = { item -> principal.post { if (!enFrente) Avisos.archivo(app, item) } })
            control = pc.createDataChannel("control", DataChannel.Init()).also {
                it.registerObserver(object : DataChannel.Observer {
                    override fun onBufferedAmountChange(previo: Long) {}
                    override fun onStateChange() {}
                    override fun onMessage(b: DataChannel.Buffer) {
                        // The bytes are copied out on the callback's thread, and only the copy is
                        // handed to the main looper.
                        val bs = ByteArray(b.data.remaining()).also { b.data.get(it) }
                        enMain { alControl(JSONObject(String(bs))) }
                    }
                })
            }
            // Outside TV mode the offer goes out at once; in TV mode it waits for the server's
            // "unido".
            ofrecer()
        }
        avisar()
    }

    /**
     * No-op observer: failures to create or set a description are ignored, and subclasses override
     * only the step they need.
     */
    private open class Sdp : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(e: String) {}
        override fun onSetFailure(e: String) {}
    }

    /**
     * The offer is sent to the server first and then set as the local description; the answer
     * comes back later as "respuesta".
     */
    private fun ofrecer() {
        val pc = pc ?: return
        pc.createOffer(object : Sdp() {
            override fun onCreateSuccess(d: SessionDescription) {
                mandar(JSONObject().put("t", "oferta").put("sdp", d.description))
                pc.setLocalDescription(Sdp(), d)
            }
        }, MediaConstraints())
    }

    private val observador = object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {
            // Each local candidate is relayed with the same three fields that this object's
            // "candidato" branch reads.
            mandar(JSONObject().put("t", "candidato").put("sdpMid", c.sdpMid)
                .put("sdpMLineIndex", c.sdpMLineIndex).put("sdp", c.sdp))
        }

        override fun onDataChannel(d: DataChannel) {}

        override fun onConnectionChange(s: PeerConnection.PeerConnectionState) = enMain {
            // terminar clears pc before anything else, so callbacks from a closed connection
            // cannot change the stage again.
            if (pc == null) return@enMain
            when (s) {
                // CONNECTED is the only way into COMPARTIENDO, and it also ends a reconnect.
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    etapa = Etapa.COMPARTIENDO
                    reconectando = false
                    principal.removeCallbacks(rendirse)
                }
                // Only the first DISCONNECTED posts the timer, e.g. a drop at t = 0 ends the
                // session at t = 15 s unless CONNECTED comes first. Repeated DISCONNECTED events
                // do not restart the countdown.
                PeerConnection.PeerConnectionState.DISCONNECTED -> if (!reconectando) {
                    reconectando = true
                    textoReconexion = "Se cortó la conexión con $nombreOtro. Reconectando…"
                    principal.postDelayed(rendirse, 15000)
                }
                // FAILED ends the session at once, without waiting.
                PeerConnection.PeerConnectionState.FAILED -> terminar("Se perdió la conexión con $nombreOtro.")
                else -> {}
            }
        }

        override fun onSelectedCandidatePairChanged(e: CandidatePairChangeEvent) = enMain {
            // A relay candidate on either side gives "turn", and host on both sides gives
            // "directa-local". Anything else, e.g. a local host with a remote srflx, gives
            // "directa-internet".
            conexion = when {
                "typ relay" in e.local.sdp || "typ relay" in e.remote.sdp -> "turn"
                "typ host" in e.local.sdp && "typ host" in e.remote.sdp -> "directa-local"
                else -> "directa-internet"
            }
        }
    }

    // —— control remoto ——————————————————————————————————————————————————————

    private fun alControl(m: JSONObject) {
        // Read for every message; a missing coordinate yields NaN, but only the gesture branches
        // use them.
        val x = m.optDouble("x").toFloat()
        val y = m.optDouble("y").toFloat()
        // pedir-control is ignored while control is already granted. Gestures are dropped unless
        // control is granted and Control has a connected instance, deslizar defaults to 300 ms,
        // and grabar only sets the flag the texts read.
        when (m.optString("t")) {
            "pedir-control" -> if (!controlActivo) controlPedido = true
            // los gestos sólo llegan a Control mientras la persona lo permite
            "toque" -> if (controlActivo) Control.instancia?.tocar(x, y)
            "deslizar" -> if (controlActivo) Control.instancia?.deslizar(x, y,
                m.optDouble("x2").toFloat(), m.optDouble("y2").toFloat(), m.optLong("ms", 300))
            "grabar" -> grabando = m.optBoolean("si")
        }
    }

    private fun responderControl(ok: Boolean) {
        // The JSON reply is sent as a text buffer, since binary is false.
        val b = JSONObject().put("t", "control").put("ok", ok).toString().toByteArray()
        // The reply is dropped when there is no control channel, as in TV mode, or when the
        // channel is not open.
        control?.takeIf { it.state() == DataChannel.State.OPEN }?.send(DataChannel.Buffer(ByteBuffer.wrap(b), false))
    }

    fun permitirControl() {
        // Without a pending request nothing happens, so a stray "permitir" cannot grant control.
        if (!controlPedido) return
        controlPedido = false
        controlActivo = true
        responderControl(true)
        avisar()
    }

    /**
     * Replies false even when nothing was pending.
     */
    fun negarControl() {
        controlPedido = false
        responderControl(false)
        avisar()
    }

    fun quitarControl() {
        controlActivo = false
        responderControl(false)
        avisar()
    }

    // —— fin ——————————————————————————————————————————————————————————————————

    fun cortar() = terminar(null)

    private fun terminar(m: String?) {
        // Returns early when there is no connection, so repeated or late calls do nothing.
        val pc = pc ?: return
        // Cleared first, so callbacks that arrive during teardown see no session.
        this.pc = null
        // The server is told before the local teardown starts.
        mandar(JSONObject().put("t", "cortar"))
        archivos?.cerrar()
        archivos = null
        control = null
        // The capture is stopped before it is disposed.
        captura?.run { stopCapture(); dispose() }
        captura = null
        pc.close()
        controlActivo = false
        controlPedido = false
        grabando = false
        reconectando = false
        conexion = null
        principal.removeCallbacks(rendirse)
        // ServicioPantalla is told to stop before volver resets the stage and notifies.
        ServicioPantalla.detener(app)
        volver(m)
    }

    /** Al rotar, la captura toma las medidas nuevas de la pantalla. */
    fun rotar(ctx: Context) {
        // Does nothing when no capture is running; the new size comes from the given context's
        // display metrics.
        val m = ctx.resources.displayMetrics
        captura?.changeCaptureFormat(m.widthPixels, m.heightPixels, 15)
    }
}
