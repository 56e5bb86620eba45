/*
 * Wraps one authenticated Ktor HTTP client for a notes sync server and exposes suspend calls to
 * fetch, list, count, create, update and delete notes and to post purchase data. All calls share
 * the client below, which sends a bearer token and user agent, decodes JSON replies with kotlinx
 * serialization, follows redirects and limits each request to ten seconds. Error responses that
 * reach the validator are rethrown as exceptions picked by status code. getNote turns the 404 case
 * into null, while the write methods report success by checking the status of responses that were
 * not thrown.
 */
package com.cybevex.cnp.shared.cloud.sync

import io.ktor.client.HttpClient
import io.ktor.client.features.ClientRequestException
import io.ktor.client.features.HttpResponseValidator
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.RedirectResponseException
import io.ktor.client.features.ResponseException
import io.ktor.client.features.ServerResponseException
import io.ktor.client.features.UserAgent
import io.ktor.client.features.defaultRequest
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.JsonSerializer
import io.ktor.client.features.json.defaultSerializer
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import java.util.ArrayList

class SyncAPI(val serverURL: String, val userToken: String, val userAgent: String) {

    /**
     * Encodes request bodies to JSON for createNote, updateNote and updatePurchaseData before they
     * are sent.
     */
    val serializer: JsonSerializer = defaultSerializer()

    private val client : HttpClient = HttpClient {

        install(JsonFeature) {
            serializer = KotlinxSerializer()
        }

        install(UserAgent) {
            agent = "CNP-SDK/$userAgent"
        }

        install(HttpTimeout) {
            requestTimeoutMillis = 10000
        }

        defaultRequest {
            // The token is read once, when the client is built, so a new token needs a new
            // SyncAPI.
            header("Authorization", "Bearer $userToken")
        }

        followRedirects = true

        HttpResponseValidator {

            handleResponseException { exception ->

                if (exception is ResponseException)
                {
                    val response = exception.response

                    val code = response.status.value

                    // The 402 and 404 branches come before the ranges so they win. For example,
                    // 404 would otherwise match 400..499 and become a plain
                    // ClientRequestException. A code below 300 that reaches here matches no branch
                    // and nothing is thrown.
                    when (code)
                    {
                        402 -> throw PaymentRequiredResponseException(response)
                        404 -> throw NotFoundResponseException(response)
                        in 300..399 -> throw RedirectResponseException(response)
                        in 400..499 -> throw ClientRequestException(response)
                        in 500..599 -> throw ServerResponseException(response)
                        else -> if (code >= 600) {
                            throw ResponseException(response)
                        }
                    }
                }
            }

        }

    }

    suspend fun getNote(id : String): Note? {

        return try {

            // The JSON feature decodes the body into a Note. Only the 404 exception is caught
            // below, so other error statuses propagate to the caller.
            client.get("$serverURL/notes/note/$id")

        }
        catch (e: NotFoundResponseException)
        {
            null
        }

    }

    suspend fun getAllNotes(skip: Int, limit: Int, pinnedFirst: Boolean = false, sort: Int? = null,
                            tagName: String? = null) : ArrayList<Note> {

        // For example, skip 0 and limit 20 give "…/notes/list?skip=0&limit=20&pinnedFirst=false",
        // and sort and tagName are appended only when they are non-null.
        var url = "$serverURL/notes/list?skip=$skip&limit=$limit&pinnedFirst=$pinnedFirst"

        if (sort != null) {
            url += "&sort=$sort"
        }

        if (tagName != null) {
            url += "&tagName=$tagName"
        }

        return client.get(url)

    }

    suspend fun getAllNotes(updatedAfter: Long) : ArrayList<Note> {

        // Returns notes by the updatedAfter timestamp, for incremental sync.
        return client.get("$serverURL/notes/list?updatedAfter=$updatedAfter")

    }

    suspend fun getDeletedNotes(updatedAfter: Long) : ArrayList<Note> {

        return client.get("$serverURL/notes/deleted?updatedAfter=$updatedAfter")

    }

    suspend fun countNotes() : Long {

        // The reply is decoded as a Count object whose count field is returned.
        val count = client.get<Count>("$serverURL/notes/count")

        return count.count
    }

    suspend fun createNote(note: Note) : String? {

        val response = client.post<HttpResponse>("$serverURL/notes/note") {
            body = serializer.write(note, ContentType.Application.Json)
        }

        // Only 201 counts as success, so any other status that was not thrown yields null. On
        // success the raw response text is returned.
        if (response.status != HttpStatusCode.Created)
        {
            return null
        }

        return response.readText()
    }

    suspend fun updateNote(note: Note, updateDate: Boolean = true) : Boolean {

        val response = client.patch<HttpResponse>("$serverURL/notes/note/${note.id}?updateDate=$updateDate") {
            body = serializer.write(note, ContentType.Application.Json)
        }

        // successful updates return OK code
        return response.status == HttpStatusCode.OK

    }

    suspend fun deleteNote(id: String, doNotSyncDeleteStatus: Boolean = false) : Boolean {

        val url = "$serverURL/notes/note/$id"

        // The query flag is added only when it is true. For example, id "a1" gives
        // "…/notes/note/a1?doNotSyncDeleteStatus=true".
        val response = client.delete<HttpResponse>(if (doNotSyncDeleteStatus) "$url?doNotSyncDeleteStatus=$doNotSyncDeleteStatus" else url)

        // successful deletions return OK code
        return response.status == HttpStatusCode.OK

    }

    suspend fun updatePurchaseData(data: PurchaseData) : Boolean {

        val response = client.post<HttpResponse>("$serverURL/user/purchase") {
            body = serializer.write(data, ContentType.Application.Json)
        }

        // successful purchase updates return OK or No Content code
        return (response.status == HttpStatusCode.OK || response.status == HttpStatusCode.NoContent)

    }

    /**
     * Extends Exception rather than ResponseException, so handlers that catch ResponseException do
     * not catch a 402.
     */
    class PaymentRequiredResponseException(response : HttpResponse) : Exception() {
        override val message : String = "PaymentRequiredResponseException: ${response.call.request.url}. Status: ${response.status}"
    }

    class PaymentRequired: Exception()

    /**
     * Subclasses ResponseException, so a general ResponseException handler also catches it, and
     * getNote catches it by this exact type.
     */
    class NotFoundResponseException(response : HttpResponse) : ResponseException(response) {
        override val message : String = "NotFoundResponseException: ${response.call.request.url}. Status: ${response.status}"
    }

    companion object

}
