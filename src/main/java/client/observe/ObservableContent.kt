/*
 * Wraps an outgoing request body so that reading it reports progress, while length, type and
 * headers come straight from the wrapped body. The constructor turns every delegate kind into one
 * ByteReadChannel, and readFrom wraps that channel with ktor's observable, which passes the
 * listener the bytes sent so far and contentLength.
 */
package client.observe

import io.ktor.client.utils.observable
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.writer
import kotlinx.coroutines.GlobalScope
import kotlin.coroutines.CoroutineContext

internal class ObservableContent(
    private val delegate: OutgoingContent,
    private val callContext: CoroutineContext,
    private val listener: suspend (bytesSentTotal: Long, contentLength: Long) -> Unit
) : OutgoingContent.ReadChannelContent() {

    /**
     * Built once, when the object is created, and shared by every readFrom call.
     */
    private val content = when (delegate) {
        is OutgoingContent.ByteArrayContent -> ByteReadChannel(delegate.bytes())
        is OutgoingContent.NoContent -> ByteReadChannel.Empty
        is OutgoingContent.ReadChannelContent -> delegate.readFrom()
        is OutgoingContent.WriteChannelContent -> GlobalScope.writer(callContext, autoFlush = true) {
            delegate.writeTo(channel)
        }.channel
    }

    override val contentLength: Long? get() = delegate.contentLength
    override val contentType: ContentType? get() = delegate.contentType
    override val headers: Headers get() = delegate.headers

    override fun readFrom(): ByteReadChannel =
        content.observable(
            callContext,
            contentLength,
            listener
        )
}
