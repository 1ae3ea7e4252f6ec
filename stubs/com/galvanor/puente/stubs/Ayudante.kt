/*
 * STAND-IN for the other end of a session: the helper's program, or a TV. It joins through the
 * stand-in signalling server with a code and a name (or registers a TV code), answers the phone's
 * offer with a stand-in org.webrtc PeerConnection, and does what a helper does to the phone: asks
 * for control and taps, starts and stops recording, offers a file and accepts the phone's, cuts.
 * Every JSON message that reaches it, from the server or a data channel, is kept in `mensajes`.
 */
package com.galvanor.puente.stubs

import java.net.URI
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class Ayudante(direccion: String, private val nombre: String) {

    val mensajes = CopyOnWriteArrayList<JSONObject>()
    /** Archivos que llegaron enteros y con el hash bien, por nombre. */
    val recibidos = ConcurrentHashMap<String, ByteArray>()
    @Volatile var conectado = false; private set
    @Volatile private var pc: PeerConnection? = null
    @Volatile private var canalArchivos: DataChannel? = null
    @Volatile private var canalControl: DataChannel? = null
    private val salientes = ConcurrentHashMap<String, Pair<ByteArray, String>>()
    private val entrantes = ConcurrentHashMap<String, String>()
    private var entrando: Pair<String, java.io.ByteArrayOutputStream>? = null

    private val ws = object : WebSocketClient(URI(direccion)) {
        override fun onOpen(h: ServerHandshake) {}
        override fun onError(e: Exception) {}
        override fun onClose(code: Int, reason: String?, remote: Boolean) {}
        override fun onMessage(texto: String) {
            val m = JSONObject(texto)
            mensajes += m
            when (m.optString("t")) {
                "oferta" -> responder(m.getString("sdp"))
                "candidato" -> pc?.addIceCandidate(IceCandidate(m.getString("sdpMid"), m.getInt("sdpMLineIndex"), m.getString("sdp")))
                "cortar" -> { pc?.close(); conectado = false }
            }
        }
    }

    init {
        ws.connectBlocking()
    }

    private fun senal(m: JSONObject) = ws.send(m.toString())

    fun unirse(codigo: String) = senal(JSONObject().put("t", "unirse").put("codigo", codigo).put("nombre", nombre))

    /** Como TV: deja su código de 6 números para que un teléfono muestre su pantalla. */
    fun tv(codigo: String) = senal(JSONObject().put("t", "tv").put("codigo", codigo).put("nombre", nombre))

    fun cortar() {
        senal(JSONObject().put("t", "cortar"))
        pc?.close()
        conectado = false
    }

    /** Se le cae la red: la conexión directa se pierde sin avisar por el servidor. */
    fun perderRed() {
        pc?.close()
        conectado = false
    }

    private open class Sdp : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) {}
        override fun onSetFailure(error: String) {}
    }

    private fun responder(oferta: String) {
        val fabrica = PeerConnectionFactory.builder().createPeerConnectionFactory()
        val pc = fabrica.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate) = senal(JSONObject().put("t", "candidato")
                .put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex).put("sdp", c.sdp))
            override fun onDataChannel(d: DataChannel) = canal(d)
            override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {
                conectado = s == PeerConnection.PeerConnectionState.CONNECTED
            }
        })!!
        this.pc = pc
        pc.setRemoteDescription(Sdp(), SessionDescription(SessionDescription.Type.OFFER, oferta))
        pc.createAnswer(object : Sdp() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                senal(JSONObject().put("t", "respuesta").put("sdp", sdp.description))
                pc.setLocalDescription(Sdp(), sdp)
            }
        }, MediaConstraints())
    }

    private fun canal(d: DataChannel) {
        if (d.label() == "archivos") canalArchivos = d else canalControl = d
        d.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() {}
            override fun onMessage(buffer: DataChannel.Buffer) {
                val bs = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
                if (buffer.binary) entrando?.second?.write(bs)
                else JSONObject(String(bs)).also { mensajes += it; if (d === canalArchivos) alArchivo(it) }
            }
        })
    }

    private fun enviar(c: DataChannel?, m: JSONObject) = c!!.send(DataChannel.Buffer(ByteBuffer.wrap(m.toString().toByteArray()), false))

    // —— control ——————————————————————————————————————————————————————————————

    fun pedirControl() = enviar(canalControl, JSONObject().put("t", "pedir-control"))

    /** x e y son fracciones del ancho y el alto de la pantalla del teléfono. */
    fun tocar(x: Double, y: Double) = enviar(canalControl, JSONObject().put("t", "toque").put("x", x).put("y", y))

    fun grabar(si: Boolean) = enviar(canalControl, JSONObject().put("t", "grabar").put("si", si))

    // —— archivos (el protocolo de Archivos) ——————————————————————————————————

    /**
     * Ofrece un archivo; si el teléfono lo acepta, lo manda en pedazos de 64 KiB y al final su
     * sha-256. `tamano` y `sha256` son lo que se anuncia, que puede no ser lo que se manda.
     */
    fun ofrecer(nombre: String, datos: ByteArray, tamano: Long = datos.size.toLong(), sha256: String = sha(datos)): String {
        val id = UUID.randomUUID().toString()
        salientes[id] = datos to sha256
        enviar(canalArchivos, JSONObject().put("t", "ofrecer").put("id", id).put("nombre", nombre).put("tamano", tamano))
        return id
    }

    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun alArchivo(m: JSONObject) {
        val id = m.optString("id")
        when (m.optString("t")) {
            "aceptar" -> salientes[id]?.let { (datos, hash) ->
                enviar(canalArchivos, JSONObject().put("t", "inicio").put("id", id))
                for (i in datos.indices step 64 * 1024)
                    canalArchivos!!.send(DataChannel.Buffer(ByteBuffer.wrap(datos.copyOfRange(i, minOf(datos.size, i + 64 * 1024))), true))
                enviar(canalArchivos, JSONObject().put("t", "fin").put("id", id).put("sha256", hash))
            }
            // el ayudante acepta todo lo que le ofrecen
            "ofrecer" -> {
                entrantes[id] = m.getString("nombre")
                enviar(canalArchivos, JSONObject().put("t", "aceptar").put("id", id))
            }
            "inicio" -> entrando = id to java.io.ByteArrayOutputStream()
            "fin" -> {
                val datos = entrando?.takeIf { it.first == id }?.second?.toByteArray() ?: return
                entrando = null
                val ok = sha(datos) == m.optString("sha256")
                if (ok) recibidos[entrantes.getValue(id)] = datos
                enviar(canalArchivos, JSONObject().put("t", "listo").put("id", id).put("ok", ok))
            }
        }
    }
}
