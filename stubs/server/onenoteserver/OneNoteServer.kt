// A small working replacement of the OneNote REST service that the app's client (sync.OneNote.API)
// calls (the real one is Microsoft's, not reachable from tests). It serves the client's endpoints on
// 127.0.0.1 for any bearer token, keeps notebooks, sections and pages (title, body HTML, times) in
// memory and answers from them. Notebooks are made by the test (addNotebook), as the user would make
// them in OneNote; changePage edits a page as another OneNote app would.
package onenoteserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID

/**
 * Answers the client's OneNote paths from three in-memory maps, making sections and pages on POST
 * and changing or removing pages on PATCH and DELETE; handle and the test's methods hold the same
 * object lock, so they never run at once.
 */
class OneNoteServer : AutoCloseable {
    class Notebook(val id: String, val name: String)
    class Section(val id: String, val notebookId: String, val name: String)
    class Page(val id: String, val sectionId: String, var title: String, var body: String, val created: Long, var modified: Long) {
        val html: String get() = "<html><head><title>$title</title></head><body>$body</body></html>"
    }

    private val notebooks = LinkedHashMap<String, Notebook>()
    private val sections = LinkedHashMap<String, Section>()
    private val pages = LinkedHashMap<String, Page>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The address to give the app (its oneNoteServerUrl setting). */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    /** Makes a notebook and gives its id. */
    @Synchronized
    fun addNotebook(name: String): String = newId().also { notebooks[it] = Notebook(it, name) }

    @Synchronized
    fun sections(notebookId: String): List<Section> = sections.values.filter { it.notebookId == notebookId }

    @Synchronized
    fun pages(sectionId: String): List<Page> = pages.values.filter { it.sectionId == sectionId }

    /** Gives the page a new body, now. */
    @Synchronized
    fun changePage(pageId: String, body: String) {
        pages[pageId]!!.apply { this.body = body; modified = System.currentTimeMillis() }
    }

    override fun close() = server.stop(0)

    private fun newId() = UUID.randomUUID().toString()

    private fun json(page: Page) = JsonObject(mapOf(
        "id" to JsonPrimitive(page.id), "title" to JsonPrimitive(page.title),
        "createdTime" to JsonPrimitive(Instant.ofEpochMilli(page.created).toString()),
        "lastModifiedTime" to JsonPrimitive(Instant.ofEpochMilli(page.modified).toString()),
        "contentUrl" to JsonPrimitive("${url}pages/${page.id}/content")))

    private fun json(section: Section) = JsonObject(mapOf("id" to JsonPrimitive(section.id), "name" to JsonPrimitive(section.name)))

    private fun values(list: List<JsonObject>) = JsonObject(mapOf("value" to JsonArray(list)))

    /** "name eq 'x'" as a test on the named field. */
    private fun filter(expression: String?, field: (String) -> String?): Boolean {
        if (expression == null) return true
        // Only a single "field eq 'value'" test is understood, and any other expression matches
        // nothing, whereas the real service's OData $filter accepts further operators and
        // functions.
        val match = Regex("(\\w+) eq '(.*)'").matchEntire(expression) ?: return false
        return field(match.groupValues[1]) == match.groupValues[2]
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val auth = exchange.requestHeaders.getFirst("Authorization")
        // Any bearer token is accepted here, whereas the real service answers 401 to a token it
        // cannot validate.
        if (auth == null || !auth.startsWith("Bearer ")) return reply(exchange, 401)
        val parts = exchange.requestURI.path.trim('/').split("/")
        val filter = exchange.requestURI.rawQuery.orEmpty().split("&").map { URLDecoder.decode(it, "UTF-8") }
            .firstOrNull { it.startsWith("\$filter=") }?.substringAfter("=")
        val body = exchange.requestBody.readBytes().decodeToString()
        val method = exchange.requestMethod
        when {
            parts == listOf("notebooks") && method == "GET" -> reply(exchange, 200, values(notebooks.values.map {
                JsonObject(mapOf("id" to JsonPrimitive(it.id), "name" to JsonPrimitive(it.name)))
            }))
            parts.size == 3 && parts[0] == "notebooks" && parts[2] == "sections" && parts[1] in notebooks -> when (method) {
                "GET" -> reply(exchange, 200, values(sections(parts[1]).filter { s -> filter(filter) { if (it == "name") s.name else null } }.map { json(it) }))
                "POST" -> {
                    val name = Json.parseToJsonElement(body).jsonObject["name"]!!.jsonPrimitive.content
                    val section = Section(newId(), parts[1], name)
                    sections[section.id] = section
                    reply(exchange, 201, json(section))
                }
                else -> reply(exchange, 405)
            }
            parts.size == 3 && parts[0] == "sections" && parts[2] == "pages" && parts[1] in sections -> when (method) {
                "GET" -> reply(exchange, 200, values(pages(parts[1]).filter { p -> filter(filter) { if (it == "title") p.title else null } }.map { json(it) }))
                "POST" -> {
                    val title = Regex("<title>(.*?)</title>", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1).orEmpty()
                    val content = Regex("<body[^>]*>(.*)</body>", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1).orEmpty()
                    val now = System.currentTimeMillis()
                    val page = Page(newId(), parts[1], title, content, now, now)
                    pages[page.id] = page
                    reply(exchange, 201, json(page))
                }
                else -> reply(exchange, 405)
            }
            parts.size >= 2 && parts[0] == "pages" && parts[1] in pages -> {
                val page = pages[parts[1]]!!
                when {
                    parts.size == 3 && parts[2] == "content" && method == "GET" -> reply(exchange, 200, text = page.html)
                    parts.size == 3 && parts[2] == "content" && method == "PATCH" -> {
                        // replace commands on the body (its content, without body tags) and the title
                        for (command in Json.parseToJsonElement(body).jsonArray.map { it.jsonObject }) {
                            val content = command["content"]!!.jsonPrimitive.content
                            // The action field of each command is ignored and the target is always
                            // replaced, whereas the real service also appends, prepends and
                            // inserts.
                            when (command["target"]!!.jsonPrimitive.content) {
                                "body" -> page.body = content.replace(Regex("</?body[^>]*>"), "")
                                "title" -> page.title = content
                            }
                        }
                        page.modified = System.currentTimeMillis()
                        reply(exchange, 204)
                    }
                    parts.size == 2 && method == "DELETE" -> {
                        pages.remove(page.id)
                        reply(exchange, 204)
                    }
                    else -> reply(exchange, 405)
                }
            }
            else -> reply(exchange, 404)
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, json: JsonObject? = null, text: String? = null) {
        val bytes = (json?.toString() ?: text ?: "").encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", if (json != null) "application/json" else "text/html")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}
