package com.galvanor.puente

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject
import org.webrtc.DataChannel

/**
 * Mandar y recibir archivos por el canal de datos, con control de flujo.
 *
 * Protocolo: los avisos viajan como texto JSON y los pedazos como binario. Antes de
 * mandar se pide PERMISO: "quiero mandarte esto" → la otra persona dice sí o no →
 * recién ahí se mandan los pedazos.
 *
 * CONTROL DE FLUJO: no se manda nada mientras haya más de 4 MB sin salir del teléfono:
 * se espera a que se vacíe. Se lee del archivo de a un pedazo con un solo buffer.
 *
 * Al final se manda el hash del archivo completo y quien lo recibió lo vuelve a calcular.
 * Si no coincide, se borra: nunca se queda un archivo a medias con cara de bueno.
 *
 * El destino es Descargas/Puente en el propio teléfono (MediaStore).
 */
class Archivos(
    private val ctx: Context,
    private val canal: DataChannel,
    private val registrar: (JSONObject) -> Unit,
    private val alCambiar: () -> Unit,
    private val alOfrecido: (Item) -> Unit
) {
    class Item(
        val id: String,
        val sentido: String, // "sale" o "entra"
        val nombre: String,
        val tamano: Long
    ) {
        // ofrecido, esperando, aceptado, rechazado, enviando, esperando-confirmacion,
        // recibiendo, completo, cancelado, error
        @Volatile var estado: String = ""
        /**
         * Bytes sent or written so far. On the sending side it grows on the `envio` thread. On
         * both sides it is compared with `tamano` to detect more data than was announced and to
         * confirm completion.
         */
        @Volatile var hechos: Long = 0
        @Volatile var mensaje: String? = null
        /**
         * Set only for outgoing items, by `enviar`. `bombear` later opens it for reading.
         */
        var origen: Uri? = null
        /**
         * `destino` and `salida` exist only for incoming items, from `aceptar` until
         * `borrarDestino` or the end of `terminarEntrante`.
         */
        var destino: Uri? = null
        var salida: OutputStream? = null
        /**
         * Created on "inicio" and fed with every chunk in `alPedazo`. `terminarEntrante` calls
         * `digest()` on it once.
         */
        var hash: MessageDigest? = null
    }

    /**
     * Keyed by the transfer id and kept in insertion order, so `lista()` returns items in the
     * order they were offered. It is locked with `synchronized(items)` because `lista()` can run
     * on any thread.
     */
    private val items = linkedMapOf<String, Item>()
    /**
     * Outgoing items the peer has accepted, waiting their turn. It is only touched on `hilo`,
     * inside `alMensaje` and `bombear`.
     */
    private val cola = ArrayDeque<Item>()
    /**
     * At most one transfer is in flight per direction. Binary chunks carry no id, so `alPedazo`
     * writes whatever arrives into `entrante`.
     */
    private var entrante: Item? = null
    private var saliente: Item? = null
    /**
     * Once true, `enHilo` drops new tasks, `mandar` sends nothing, and the send loop stops.
     */
    @Volatile private var cerrado = false

    // Dos ejecutores: uno lleva el estado y los mensajes; el otro lee el archivo y manda
    // los pedazos, así la espera por el canal no frena al primero.
    private val hilo = Executors.newSingleThreadExecutor { Thread(it, "puente-archivos") }
    /**
     * The sending loop blocks in `Thread.sleep` while waiting for the channel to drain, so it runs
     * here and not on `hilo`.
     */
    private val envio = Executors.newSingleThreadExecutor { Thread(it, "puente-archivos-envio") }

    /**
     * Every state change goes through here, so it runs in order on the single `hilo` thread. After
     * `shutdown`, `execute` throws `RejectedExecutionException`; that is swallowed, so late calls
     * are simply lost.
     */
    private fun enHilo(f: () -> Unit) {
        if (!cerrado) try { hilo.execute(f) } catch (_: RejectedExecutionException) {}
    }

    init {
        canal.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previo: Long) {}

            override fun onStateChange() {
                // When the channel closes, `alCerrarse` runs on `hilo`, which marks every pending
                // transfer as cancelled.
                if (canal.state() == DataChannel.State.CLOSED) enHilo { alCerrarse() }
            }

            override fun onMessage(b: DataChannel.Buffer) {
                // Se copian los bytes antes de pasarlos al otro hilo.
                val bs = ByteArray(b.data.remaining())
                b.data.get(bs)
                // The binary flag is read here as well, before the work moves to `hilo`.
                val binario = b.binary
                enHilo {
                    if (binario) alPedazo(bs)
                    else try {
                        // A text message that is not valid JSON is dropped without any reply.
                        alMensaje(JSONObject(String(bs)))
                    } catch (_: Exception) {
                    }
                }
            }
        })
    }

    /**
     * Returns a copy of the list taken under the lock. The `Item` objects inside are the live
     * shared ones, not copies.
     */
    fun lista(): List<Item> = synchronized(items) { items.values.toList() }

    private fun mandar(m: JSONObject) {
        // Messages are dropped silently when the channel is closed or not OPEN, and callers get no
        // indication of it.
        if (cerrado || canal.state() != DataChannel.State.OPEN) return
        canal.send(DataChannel.Buffer(ByteBuffer.wrap(m.toString().toByteArray()), false))
    }

    /**
     * Builds one log record, for example
     * {"clase":"archivo","sentido":"sale","bytes":1048576,"resultado":"cancelado"}, and hands it
     * to `registrar`.
     */
    private fun evento(sentido: String, bytes: Long, resultado: String) =
        registrar(
            JSONObject()
                .put("clase", "archivo")
                .put("sentido", sentido)
                .put("bytes", bytes)
                .put("resultado", resultado)
        )

    // ── lado que manda ───────────────────────────────────────────────────

    fun enviar(uri: Uri) = enHilo {
        var nombre = "archivo"
        var tamano = -1L
        try {
            ctx.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null
            )?.use { c ->
                if (c.moveToFirst()) {
                    c.getString(0)?.let { nombre = it }
                    if (!c.isNull(1)) tamano = c.getLong(1)
                }
            }
        } catch (e: Exception) {
            Log.w("Puente", "archivo", e)
        }
        if (tamano < 0L) return@enHilo

        val item = Item(
            UUID.randomUUID().toString(),
            "sale",
            nombreSeguro(nombre),
            tamano
        )
        // The item waits here until the peer answers "aceptar" or "rechazar", which `alMensaje`
        // handles.
        item.estado = "esperando"
        item.origen = uri
        synchronized(items) { items[item.id] = item }
        // The offer carries the id, the cleaned name and the size. The receiver rejects it on its
        // own if the size is negative or above `MAXIMO`.
        mandar(JSONObject().put("t", "ofrecer").put("id", item.id).put("nombre", item.nombre).put("tamano", tamano))
        alCambiar()
    }

    /**
     * Runs on `hilo`. It starts the next accepted item only when no other item is being sent. It
     * is called when an "aceptar" arrives and again from the `finally` block after each send ends.
     */
    private fun bombear() {
        if (saliente != null) return
        if (canal.state() != DataChannel.State.OPEN) return
        val item = cola.removeFirstOrNull() ?: return
        // Items cancelled while they sat in the queue are no longer "aceptado", so they are
        // skipped and the next one is tried.
        if (item.estado != "aceptado") return bombear()
        saliente = item
        item.estado = "enviando"
        mandar(JSONObject().put("t", "inicio").put("id", item.id))
        alCambiar()

        // Leer y mandar va en el ejecutor de envío; los cambios de estado vuelven a [hilo].
        envio.execute {
            // The hash is computed over exactly the bytes sent, in order. The "fin" message
            // carries it.
            val digest = MessageDigest.getInstance("SHA-256")
            var hecho = false
            try {
                ctx.contentResolver.openInputStream(item.origen!!)!!.use { ins ->
                    val buf = ByteArray(PEDAZO)
                    var mandados = 0
                    // `estado` is volatile, so a `cancelar` or a "cancelar" message on `hilo`
                    // stops this loop at the next chunk.
                    while (item.estado == "enviando" && !cerrado) {
                        // Leer un pedazo entero, no lo que salga: cada pedazo es un mensaje.
                        var leido = 0
                        // This keeps reading until 64 KiB are gathered or the stream ends. For
                        // example, a stream that returns 8 KiB per read fills one chunk after 8
                        // reads. The last chunk may be shorter.
                        while (leido < PEDAZO) {
                            val n = ins.read(buf, leido, PEDAZO - leido)
                            if (n < 0) break
                            leido += n
                        }
                        // A file that ends before its announced size fails like a read error.
                        if (leido <= 0 && item.hechos < item.tamano) throw IllegalStateException("más chico que lo anunciado")
                        // Zero bytes read means end of file, which ends the loop.
                        if (leido <= 0) break
                        // Throwing here lands in the `catch` block, which marks the item as
                        // "error" and sends "cancelar".
                        if (item.hechos + leido > item.tamano) throw IllegalStateException("más grande que lo anunciado")
                        // Contrapresión: no se mete más mientras haya más de 4 MB sin salir.
                        while (canal.bufferedAmount() > 4L * 1024 * 1024 && item.estado == "enviando" && !cerrado)
                            // Polls every 15 ms until the channel's buffered amount falls back to
                            // 4 MiB or less.
                            Thread.sleep(15)
                        if (item.estado != "enviando" || cerrado || canal.state() != DataChannel.State.OPEN) break
                        digest.update(buf, 0, leido)
                        // Sends a new array exactly `leido` bytes long, so each binary message is
                        // one chunk and `buf` can be refilled.
                        canal.send(DataChannel.Buffer(ByteBuffer.wrap(buf.copyOf(leido)), true))
                        item.hechos += leido
                        // Refreshes the UI once every 16 chunks, that is, every 1 MiB at 64 KiB
                        // per chunk.
                        if (++mandados % 16 == 0) alCambiar()
                    }
                    // True only when the item was not cancelled and exactly the announced size was
                    // sent.
                    hecho = item.estado == "enviando" && item.hechos == item.tamano
                }
                // "fin" and the state change run on `hilo`, in order with the other messages that
                // thread sends.
                // A cancellation recorded before this runs is kept, and then no "fin" is sent.
                if (hecho) enHilo {
                    if (item.estado == "enviando") {
                        mandar(JSONObject().put("t", "fin").put("id", item.id).put("sha256", hex(digest.digest())))
                        item.estado = "esperando-confirmacion"
                    }
                }
            } catch (e: Exception) {
                Log.w("Puente", "enviar archivo", e)
                enHilo {
                    // Only an item still "enviando" becomes "error", so a cancellation that has
                    // already been recorded is not overwritten.
                    if (item.estado == "enviando") {
                        item.estado = "error"
                        item.mensaje = "No se pudo leer el archivo."
                        mandar(JSONObject().put("t", "cancelar").put("id", item.id))
                    }
                }
            } finally {
                // This always runs. It frees the outgoing slot, refreshes the UI and starts the
                // next queued item.
                enHilo {
                    if (saliente === item) saliente = null
                    alCambiar()
                    bombear()
                }
            }
        }
    }

    // ── lado que recibe ──────────────────────────────────────────────────

    fun aceptar(id: String) = enHilo {
        val item = synchronized(items) { items[id] } ?: return@enHilo
        // Only an incoming offer still in "ofrecido" can be accepted. A repeated or late tap does
        // nothing.
        if (item.sentido != "entra" || item.estado != "ofrecido") return@enHilo
        try {
            val cv = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, item.nombre)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Puente")
                // While IS_PENDING is 1 the entry stays hidden from other apps. `terminarEntrante`
                // clears it only after the hash matches.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                ?: throw IllegalStateException("sin destino")
            item.destino = uri
            item.salida = ctx.contentResolver.openOutputStream(uri)
                ?: throw IllegalStateException("sin salida")
        } catch (e: Exception) {
            Log.w("Puente", "aceptar archivo", e)
            // Removes the half-created MediaStore entry before the item is marked as failed.
            borrarDestino(item)
            item.estado = "error"
            item.mensaje = "No se pudo crear el archivo."
            // The peer handles this like a plain refusal: its item moves to "rechazado" with the
            // "did not accept" message.
            mandar(JSONObject().put("t", "rechazar").put("id", id))
            alCambiar()
            return@enHilo
        }
        item.estado = "aceptado"
        mandar(JSONObject().put("t", "aceptar").put("id", id))
        alCambiar()
    }

    fun rechazar(id: String) = enHilo {
        val item = synchronized(items) { items[id] } ?: return@enHilo
        // Only an offer still awaiting an answer can be rejected.
        if (item.estado != "ofrecido") return@enHilo
        item.estado = "rechazado"
        mandar(JSONObject().put("t", "rechazar").put("id", id))
        alCambiar()
    }

    fun cancelar(id: String) = enHilo {
        val item = synchronized(items) { items[id] } ?: return@enHilo
        // Any item not yet in `TERMINADOS` can be cancelled. For an outgoing item, the new
        // `estado` stops the send loop, and its `finally` block frees the slot.
        if (item.estado in TERMINADOS) return@enHilo
        mandar(JSONObject().put("t", "cancelar").put("id", id))
        if (item.sentido == "entra") descartar(item, "cancelado", "Lo cancelaste.")
        else {
            item.estado = "cancelado"
            item.mensaje = "Lo cancelaste."
            evento("sale", item.hechos, "cancelado")
            alCambiar()
        }
    }

    /**
     * Safe to call repeatedly: the stream and the URI are set to null after they are closed or
     * deleted.
     */
    private fun borrarDestino(item: Item) {
        try { item.salida?.close() } catch (_: Exception) {}
        item.salida = null
        item.destino?.let { uri ->
            try { ctx.contentResolver.delete(uri, null, null) } catch (_: Exception) {}
        }
        item.destino = null
    }

    /**
     * Ends an incoming transfer. It frees the incoming slot if this item holds it, deletes the
     * partial file, and logs the result.
     */
    private fun descartar(item: Item, estado: String, mensaje: String) {
        item.estado = estado
        item.mensaje = mensaje
        if (entrante === item) entrante = null
        borrarDestino(item)
        evento("entra", item.hechos, estado)
        alCambiar()
    }

    // ── mensajes ─────────────────────────────────────────────────────────

    private fun alMensaje(m: JSONObject) {
        // `optString` gives "" when the id is missing. No item is stored under "", and an
        // "ofrecer" with an empty id is ignored.
        val id = m.optString("id")
        val item = synchronized(items) { items[id] }
        when (m.optString("t")) {
            "ofrecer" -> {
                // A repeated id never replaces an existing item.
                if (item != null) return // no reemplazan archivos
                if (id.isEmpty() || id.length > 64) return
                // A missing size becomes -1, so the check below rejects it.
                val tamano = m.optLong("tamano", -1)
                val nuevo = Item(id, "entra", nombreSeguro(m.optString("nombre")), tamano)
                nuevo.estado = "ofrecido"
                synchronized(items) { items[id] = nuevo }
                // For example, an offer of 5 GiB exceeds `MAXIMO`, which is 4 GiB. It is answered
                // with motivo "grande" and `alOfrecido` is never called.
                if (tamano < 0 || tamano > MAXIMO) {
                    // Se rechaza sin preguntarle a la persona.
                    nuevo.estado = "rechazado"
                    nuevo.mensaje = "Supera el máximo de ${tamanoLegible(MAXIMO)}."
                    mandar(JSONObject().put("t", "rechazar").put("id", id).put("motivo", "grande"))
                } else alOfrecido(nuevo)
                alCambiar()
            }

            "aceptar" -> {
                // Only an outgoing item still waiting for an answer can be queued, so a repeated
                // "aceptar" is ignored.
                if (item == null || item.sentido != "sale" || item.estado != "esperando") return
                item.estado = "aceptado"
                cola.addLast(item)
                bombear()
                alCambiar()
            }

            "rechazar" -> {
                if (item == null || item.sentido != "sale" || item.estado != "esperando") return
                item.estado = "rechazado"
                item.mensaje = if (m.optString("motivo") == "grande") "Es demasiado grande para el otro equipo."
                else "La otra persona no lo aceptó."
                alCambiar()
            }

            "inicio" -> {
                // An "inicio" that arrives while another file is still being received is ignored.
                if (item == null || item.sentido != "entra" || item.estado != "aceptado" || entrante != null) return
                entrante = item
                item.estado = "recibiendo"
                item.hash = MessageDigest.getInstance("SHA-256")
                alCambiar()
            }

            "fin" -> {
                // A "fin" only counts for the file currently being received.
                if (item == null || entrante !== item) return
                terminarEntrante(item, m.optString("sha256"))
            }

            "listo" -> {
                if (item == null || item.sentido != "sale") return
                val ok = m.optBoolean("ok")
                // The receiver's verdict sets the final state on the sending side.
                item.estado = if (ok) "completo" else "error"
                item.mensaje = if (ok) "Llegó bien." else "Llegó distinto y se descartó."
                evento("sale", item.hechos, if (ok) "completo" else "error")
                alCambiar()
            }

            "cancelar" -> {
                if (item == null) return
                if (item.sentido == "entra") {
                    // An incoming transfer is discarded, and its partial file deleted, only if it
                    // has not already finished.
                    if (item.estado !in TERMINADOS) descartar(item, "cancelado", "La otra persona lo canceló.")
                } else if (item.estado !in setOf("completo", "error", "rechazado")) {
                    item.estado = "cancelado"
                    item.mensaje = "La otra persona lo canceló."
                    alCambiar()
                }
            }
        }
    }

    private fun alPedazo(b: ByteArray) {
        // Chunks that arrive with no active incoming transfer are discarded.
        val item = entrante ?: return
        if (item.estado != "recibiendo") return
        // For example, with 100 bytes announced and 90 already written, a 64 KiB chunk cancels the
        // transfer and deletes the file.
        if (item.hechos + b.size > item.tamano) {
            mandar(JSONObject().put("t", "cancelar").put("id", item.id))
            descartar(item, "error", "Llegó más de lo anunciado.")
            return
        }
        try {
            item.salida!!.write(b)
        } catch (e: Exception) {
            mandar(JSONObject().put("t", "cancelar").put("id", item.id))
            descartar(item, "error", "No se pudo guardar (¿falta espacio?).")
            return
        }
        item.hash!!.update(b)
        item.hechos += b.size
        // With 64 KiB chunks the remainder falls below 64 KiB once per MiB. After 16 chunks,
        // `hechos` is 1048576, the remainder is 0, and the UI refreshes.
        if (item.hechos % (1 shl 20) < PEDAZO) alCambiar()
    }

    private fun terminarEntrante(item: Item, hashOtro: String) {
        // The incoming slot is freed first, so every branch below leaves no active receiver.
        entrante = null
        // Both sides write the hash with `hex()`, as 64 lowercase hex characters. A size mismatch
        // also fails the check.
        val bueno = item.hechos == item.tamano && hex(item.hash!!.digest()) == hashOtro
        if (!bueno) {
            mandar(JSONObject().put("t", "listo").put("id", item.id).put("ok", false))
            descartar(item, "error", "Llegó distinto de lo que se mandó; se descartó.")
            return
        }
        try {
            // Closing the stream before clearing IS_PENDING makes sure every written byte is in
            // the file before it becomes visible.
            item.salida!!.close()
            item.salida = null
            // Mientras se escribía, IS_PENDING estaba en 1; bajarlo a 0 deja el archivo listo.
            ctx.contentResolver.update(
                item.destino!!,
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null,
                null
            )
        } catch (e: Exception) {
            mandar(JSONObject().put("t", "listo").put("id", item.id).put("ok", false))
            descartar(item, "error", "No se pudo guardar.")
            return
        }
        item.estado = "completo"
        item.mensaje = "Guardado en Descargas › Puente."
        mandar(JSONObject().put("t", "listo").put("id", item.id).put("ok", true))
        evento("entra", item.hechos, "completo")
        alCambiar()
    }

    /**
     * Runs on `hilo` when the channel closes or when `cerrar` is called. Outgoing items just
     * change state. Incoming items also delete their partial file.
     */
    private fun alCerrarse() {
        for (item in lista()) {
            if (item.sentido == "sale" && item.estado in setOf("esperando", "aceptado", "enviando", "esperando-confirmacion")) {
                item.estado = "cancelado"
                item.mensaje = "Se cortó la sesión."
            }
            if (item.sentido == "entra" && item.estado in setOf("ofrecido", "aceptado", "recibiendo"))
                descartar(item, "cancelado", "Se cortó la sesión.")
        }
        alCambiar()
    }

    fun cerrar() {
        if (cerrado) return
        try {
            canal.unregisterObserver()
        } catch (_: Exception) {
        }
        // This is queued before `cerrado` is set, because `enHilo` drops tasks once the flag is
        // true. `shutdown` still lets queued tasks run.
        enHilo { alCerrarse() }
        cerrado = true // aceptar/rechazar/cancelar pedidos después no hacen nada
        hilo.shutdown()
        envio.shutdown()
    }

    companion object {
        /**
         * Each binary message carries at most 64 KiB.
         */
        const val PEDAZO = 64 * 1024

        /** Tamaño máximo que se acepta recibir: 4 GiB. */
        const val MAXIMO = 4L * 1024 * 1024 * 1024

        /**
         * Final states. `cancelar` does nothing once an item has reached one of them.
         */
        val TERMINADOS = setOf("completo", "cancelado", "rechazado", "error")

        /** El nombre puede venir del otro teléfono: no se confía en él ni para un path. */
        fun nombreSeguro(n: String?): String {
            // For example, "../x/..evil?.txt" keeps "..evil?.txt", which becomes "..evil_.txt" and
            // then "evil_.txt". A null name, or one left empty after cleaning, becomes "archivo".
            val limpio = (n ?: "archivo").split('/', '\\').last()
                .replace(Regex("[\\u0000-\\u001f\\u007f<>:\"|?*]"), "_")
                .replace(Regex("^\\.+"), "")
                .trim()
            // The name is capped at 120 characters.
            return (limpio.ifEmpty { "archivo" }).take(120)
        }

        /**
         * KB uses integer division, so 1536 shows as "1 KB". MB and GB use the default locale's
         * decimal separator.
         */
        fun tamanoLegible(n: Long): String = when {
            n < 1024 -> "$n B"
            n < 1024 * 1024 -> "${n / 1024} KB"
            n < 1024L * 1024 * 1024 -> String.format("%.1f MB", n / (1024.0 * 1024))
            else -> String.format("%.2f GB", n / (1024.0 * 1024 * 1024))
        }

        /**
         * Two lowercase hex digits per byte, so a SHA-256 digest becomes 64 characters.
         */
        fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    }
}
