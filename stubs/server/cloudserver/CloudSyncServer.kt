// A small working replacement of the cloud-sync server that SyncAPI calls (the real one is the
// product's own service, not reachable from tests). It serves SyncAPI's endpoints on 127.0.0.1, keeps
// the notes of each user (known by the bearer token) in memory and answers from them. A user's notes
// calls answer 402 Payment Required unless the purchase the user sent to /user/purchase was marked paid
// by the test's own call (markPaid), which stands for the server's check of the purchase with the store.
package cloudserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class CloudSyncServer : AutoCloseable {
    private class Stored(var note: JsonObject, var updated: Long)

    private class User {
        var purchaseToken: String? = null
        val notes = LinkedHashMap<String, Stored>()
        val deleted = LinkedHashMap<String, Long>()
    }

    private val users = ConcurrentHashMap<String, User>()
    private val paid = ConcurrentHashMap.newKeySet<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The address to give the app (its cloudSyncServerUrl and cloudSyncWorkServerUrl settings). */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    /** The store confirmed this purchase: its user's notes calls are answered. */
    fun markPaid(purchaseToken: String) {
        paid.add(purchaseToken)
    }

    /** The notes stored for the user, as the app sent them (with the id the server gave). */
    fun notes(userToken: String): List<JsonObject> = user(userToken).let { u -> synchronized(u) { u.notes.values.map { it.note } } }

    /** Stores a note for the user as another device of the user would, and gives its id. */
    fun addNote(userToken: String, note: JsonObject): String = user(userToken).let { u -> synchronized(u) { store(u, note) } }

    /** Deletes the user's note as another device of the user would. */
    fun deleteNote(userToken: String, id: String) = user(userToken).let { u -> synchronized(u) { u.notes.remove(id); u.deleted[id] = System.currentTimeMillis() } }

    /** Runs before each request is answered (its path and query): what another device does meanwhile. */
    var meanwhile: (path: String, query: Map<String, String>) -> Unit = { _, _ -> }

    override fun close() = server.stop(0)

    private fun user(token: String) = users.getOrPut(token) { User() }

    private fun store(user: User, note: JsonObject): String {
        val id = UUID.randomUUID().toString()
        user.notes[id] = Stored(JsonObject(note + ("id" to JsonPrimitive(id))), System.currentTimeMillis())
        return id
    }

    private fun handle(exchange: HttpExchange) {
        val auth = exchange.requestHeaders.getFirst("Authorization")
        if (auth == null || !auth.startsWith("Bearer ")) return reply(exchange, 401)
        val user = user(auth.removePrefix("Bearer "))
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val body = exchange.requestBody.readBytes().decodeToString()
        meanwhile(path, query)
        synchronized(user) {
            if (path == "/user/purchase" && exchange.requestMethod == "POST") {
                user.purchaseToken = Json.parseToJsonElement(body).jsonObject["token"]?.jsonPrimitive?.content
            }
            if (user.purchaseToken !in paid) return reply(exchange, 402)
            val noteId = path.removePrefix("/notes/note/").takeIf { path.startsWith("/notes/note/") }
            val after = query["updatedAfter"]?.toLong()
            when {
                path == "/user/purchase" -> reply(exchange, 200)
                path == "/notes/count" -> reply(exchange, 200, JsonObject(mapOf("count" to JsonPrimitive(user.notes.size))))
                path == "/notes/list" && after != null ->
                    reply(exchange, 200, JsonArray(user.notes.values.filter { it.updated > after }.map { it.note }))
                path == "/notes/list" -> {
                    val skip = query["skip"]?.toInt() ?: 0
                    val limit = query["limit"]?.toInt() ?: Int.MAX_VALUE
                    reply(exchange, 200, JsonArray(user.notes.values.drop(skip).take(limit).map { it.note }))
                }
                path == "/notes/deleted" -> reply(exchange, 200, JsonArray(user.deleted.filter { it.value > (after ?: 0) }.map { (id, time) ->
                    JsonObject(mapOf("id" to JsonPrimitive(id), "note" to JsonPrimitive(""), "lastupdate" to JsonPrimitive("$time"),
                        "color" to JsonPrimitive(""), "tags" to JsonArray(emptyList()), "pinned" to JsonPrimitive(false)))
                }))
                path == "/notes/note" && exchange.requestMethod == "POST" -> {
                    val id = store(user, Json.parseToJsonElement(body).jsonObject)
                    reply(exchange, 201, text = id)
                }
                noteId == null || noteId !in user.notes -> reply(exchange, 404)
                exchange.requestMethod == "GET" -> reply(exchange, 200, user.notes[noteId]!!.note)
                exchange.requestMethod == "PATCH" -> {
                    val note = JsonObject(Json.parseToJsonElement(body).jsonObject + ("id" to JsonPrimitive(noteId)))
                    user.notes[noteId] = Stored(note, System.currentTimeMillis())
                    reply(exchange, 200)
                }
                exchange.requestMethod == "DELETE" -> {
                    user.notes.remove(noteId)
                    if (query["doNotSyncDeleteStatus"] != "true") user.deleted[noteId] = System.currentTimeMillis()
                    reply(exchange, 200)
                }
                else -> reply(exchange, 405)
            }
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, json: Any? = null, text: String? = null) {
        val bytes = (json?.toString() ?: text ?: "").encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", if (json != null) "application/json" else "text/plain")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}
