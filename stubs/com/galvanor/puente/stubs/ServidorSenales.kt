/*
 * STAND-IN for Puente's signalling server, which can't be had here. A small Java-WebSocket
 * server on this machine, on a free port: it hands out 9-digit help codes that last `segundos`
 * and serve once, joins a helper to the phone holding the code, knows the 6-digit codes of TVs,
 * relays offers, answers, candidates and cuts between the two, and keeps the records it is sent.
 * Messages are JSON objects whose "t" says what they are.
 */
package com.galvanor.puente.stubs

import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.random.Random
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

class ServidorSenales(private val segundos: Long = 600) : WebSocketServer(InetSocketAddress("localhost", 0)) {

    private class Codigo(val telefono: WebSocket, val vence: Long)

    private val codigos = HashMap<String, Codigo>()
    private val teles = HashMap<String, WebSocket>()
    private val nombres = HashMap<WebSocket, String>()
    private val pareja = HashMap<WebSocket, WebSocket>()
    private val arrancado = CountDownLatch(1)
    /** Los registros que mandó el teléfono (Archivos.registrar). */
    val registros = CopyOnWriteArrayList<JSONObject>()

    /** Arranca y devuelve la dirección para la preferencia "servidor". */
    fun arrancar(): String {
        isReuseAddr = true
        start()
        arrancado.await()
        return "ws://localhost:$port"
    }

    override fun onStart() = arrancado.countDown()

    override fun onOpen(conn: WebSocket, h: ClientHandshake) {}

    override fun onError(conn: WebSocket?, e: Exception) {}

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        synchronized(this) {
            codigos.values.removeIf { it.telefono == conn }
            teles.values.remove(conn)
            separar(conn)?.send(JSONObject().put("t", "cortar").toString())
        }
    }

    private fun separar(conn: WebSocket): WebSocket? = pareja.remove(conn)?.also { pareja.remove(it) }

    private fun error(conn: WebSocket, motivo: String) = conn.send(JSONObject().put("t", "error").put("motivo", motivo).toString())

    override fun onMessage(conn: WebSocket, texto: String) = synchronized(this) { alMensaje(conn, texto) }

    private fun alMensaje(conn: WebSocket, texto: String) {
        val m = JSONObject(texto)
        when (m.optString("t")) {
            "pedir" -> {
                var c: String
                do c = "%09d".format(Random.nextInt(1_000_000_000)) while (c in codigos)
                codigos[c] = Codigo(conn, System.currentTimeMillis() + segundos * 1000)
                nombres[conn] = m.optString("nombre")
                conn.send(JSONObject().put("t", "codigo").put("codigo", c).put("segundos", segundos).toString())
            }
            "cancelar" -> codigos.values.removeIf { it.telefono == conn }
            "unirse" -> {
                val c = codigos.remove(m.optString("codigo"))
                if (c == null || c.vence < System.currentTimeMillis()) error(conn, "Ese código no existe o ya venció.")
                else {
                    pareja[c.telefono] = conn
                    pareja[conn] = c.telefono
                    c.telefono.send(JSONObject().put("t", "solicitud").put("nombre", m.optString("nombre")).toString())
                }
            }
            "tv" -> {
                teles[m.getString("codigo")] = conn
                nombres[conn] = m.optString("nombre")
            }
            "mostrar" -> {
                val tv = teles[m.optString("codigo")]
                if (tv == null) error(conn, "No hay ninguna TV con ese código.")
                else {
                    pareja[conn] = tv
                    pareja[tv] = conn
                    conn.send(JSONObject().put("t", "unido").put("nombre", nombres[tv]).toString())
                }
            }
            "registro" -> registros += m.getJSONObject("registro")
            "rechazar", "cortar" -> separar(conn)?.send(texto)
            else -> pareja[conn]?.send(texto)
        }
    }
}
