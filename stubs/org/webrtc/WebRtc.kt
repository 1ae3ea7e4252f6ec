/*
 * STAND-IN for Android's WebRTC library (org.webrtc), whose native code for phones does not load
 * under Robolectric on this JVM. It holds only the members that Sesion, Archivos and the stand-in
 * helper call. Two PeerConnections in one JVM join once each has set its own and the other's
 * description ("stub:<id>", carried by the signalling) and added the other's candidate; then the
 * data channels open on both sides and each send reaches the other side's observer in order, with
 * its binary flag. Screen capture and video tracks are inert.
 */
package org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Fakes a WebRTC link inside one JVM. Each PeerConnection registers as "stub:<id>", and unir pairs
 * two once each has both descriptions and the other's candidate. It then twins their data channels
 * and posts connection events on the single senales thread, while each DataChannel delivers on its
 * own daemon thread.
 */
private fun hilo(nombre: String) = Executors.newSingleThreadExecutor { Thread(it, nombre).apply { isDaemon = true } }

/** Todos los avisos de conexión salen de este hilo, en orden. */
private val senales = hilo("webrtc-senales")

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(c: Context) = Builder()
        }
    }

    class Builder {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    companion object {
        /**
         * This does nothing here, while the library's initialize loads and sets up its native
         * code.
         */
        @JvmStatic fun initialize(o: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }

    // The configuration, ICE servers included, is ignored, so any two stubs in this JVM can join.
    fun createPeerConnection(c: PeerConnection.RTCConfiguration, o: PeerConnection.Observer): PeerConnection? = PeerConnection(o)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack()
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class CandidatePairChangeEvent(@JvmField val local: IceCandidate, @JvmField val remote: IceCandidate)

class MediaConstraints

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class PeerConnection internal constructor(private val obs: Observer) {
    class IceServer
    class RTCConfiguration(val iceServers: List<IceServer>)
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onDataChannel(dataChannel: DataChannel)
        fun onConnectionChange(newState: PeerConnectionState) {}
        fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) {}
    }

    private val id = siguiente.incrementAndGet()
    private val candidato = IceCandidate("0", 0, "candidate:$id 1 udp 2122260223 127.0.0.1 ${40000 + id} typ host")
    private var local: SessionDescription? = null
    private var remoto: SessionDescription? = null
    private var suCandidato: IceCandidate? = null
    private var otro: PeerConnection? = null
    private var cerrado = false
    private val canales = mutableListOf<DataChannel>()

    fun createDataChannel(label: String, init: DataChannel.Init) = DataChannel(label).also { synchronized(todos) { canales += it } }

    fun addTrack(track: VideoTrack, streamIds: List<String>) {}

    /**
     * This gives the text "stub:<id>" where the library produces real SDP; unir matches peers by
     * that text.
     */
    fun createOffer(o: SdpObserver, c: MediaConstraints) =
        senales.execute { o.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, "stub:$id")) }

    fun createAnswer(o: SdpObserver, c: MediaConstraints) =
        senales.execute { o.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, "stub:$id")) }

    fun setLocalDescription(o: SdpObserver, d: SessionDescription) {
        synchronized(todos) { local = d }
        // One fixed loopback host candidate is announced, where the library gathers candidates
        // from the network.
        senales.execute { o.onSetSuccess(); if (!cerrado) obs.onIceCandidate(candidato) }
        unir()
    }

    fun setRemoteDescription(o: SdpObserver, d: SessionDescription) {
        synchronized(todos) { remoto = d }
        // Any description is accepted, while the library reports SDP it cannot parse through
        // onSetFailure.
        senales.execute { o.onSetSuccess() }
        unir()
    }

    fun addIceCandidate(c: IceCandidate): Boolean {
        synchronized(todos) { suCandidato = c }
        unir()
        return true
    }

    private fun listo() = !cerrado && otro == null && local != null && remoto != null && suCandidato != null

    /** Cuando los dos lados tienen todo, se juntan: canales gemelos, abiertos, y CONNECTED. */
    private fun unir() = synchronized(todos) {
        val el = todos[remoto?.description] ?: return
        if (!listo() || !el.listo() || el.remoto?.description != "stub:$id") return
        otro = el
        el.otro = this
        val nuevos = listOf(canales.toList() to el, el.canales.toList() to this).flatMap { (suyos, a) ->
            suyos.map { c -> DataChannel(c.label()).also { c.otro = it; it.otro = c; a.canales += it } to a }
        }
        val abiertos = canales + el.canales
        senales.execute {
            for ((c, a) in nuevos) a.obs.onDataChannel(c)
            for (c in abiertos) c.abrir()
            for (p in listOf(this, el)) {
                // The state jumps straight to CONNECTED, without the CONNECTING step the library
                // reports first.
                p.obs.onConnectionChange(PeerConnectionState.CONNECTED)
                p.obs.onSelectedCandidatePairChanged(CandidatePairChangeEvent(p.candidato, p.otro!!.candidato))
            }
        }
    }

    fun close() {
        val el = synchronized(todos) {
            if (cerrado) return
            cerrado = true
            todos.remove("stub:$id")
            otro
        }
        for (c in canales) c.close()
        if (el != null) senales.execute { el.obs.onConnectionChange(PeerConnectionState.DISCONNECTED) }
    }

    init {
        synchronized(todos) { todos["stub:$id"] = this }
    }

    private companion object {
        val siguiente = AtomicLong()
        val todos = HashMap<String, PeerConnection>()
    }
}

class DataChannel internal constructor(private val etiqueta: String) {
    class Init
    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)
    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    internal var otro: DataChannel? = null
    @Volatile private var estado = State.CONNECTING
    @Volatile private var observador: Observer? = null
    private val pendiente = AtomicLong()
    private val entrega = hilo("webrtc-$etiqueta")

    fun label() = etiqueta
    fun state() = estado
    fun bufferedAmount() = pendiente.get()
    fun registerObserver(o: Observer) { observador = o }
    fun unregisterObserver() { observador = null }

    /** Copia los bytes y los entrega en orden, en otro hilo, al observador del otro lado. */
    fun send(b: Buffer): Boolean {
        val destino = otro
        if (destino == null || estado != State.OPEN) return false
        val bs = ByteArray(b.data.remaining()).also { b.data.get(it) }
        pendiente.addAndGet(bs.size.toLong())
        entrega.execute {
            pendiente.addAndGet(-bs.size.toLong())
            destino.observador?.onMessage(Buffer(ByteBuffer.wrap(bs), b.binary))
        }
        return true
    }

    internal fun abrir() = cambiar(State.OPEN)

    private fun cambiar(s: State) {
        if (estado == State.CLOSED || estado == s) return
        estado = s
        observador?.onStateChange()
    }

    /** Lo que ya se mandó llega antes de que el otro lado se entere del cierre. */
    fun close() {
        cambiar(State.CLOSED)
        otro?.let { o -> entrega.execute { o.cambiar(State.CLOSED) } }
    }
}

interface CapturerObserver

class VideoSource {
    val capturerObserver = object : CapturerObserver {}
}

class VideoTrack

class EglBase {
    interface Context
}

class SurfaceTextureHelper private constructor() {
    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper()
    }
}

/** Inerte: guarda el tamaño pedido, no captura nada. */
class ScreenCapturerAndroid(permiso: Intent, callback: MediaProjection.Callback) {
    var ancho = 0; private set
    var alto = 0; private set

    fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) {}
    fun startCapture(width: Int, height: Int, fps: Int) = changeCaptureFormat(width, height, fps)
    fun changeCaptureFormat(width: Int, height: Int, fps: Int) { ancho = width; alto = height }
    fun stopCapture() {}
    fun dispose() {}
}
