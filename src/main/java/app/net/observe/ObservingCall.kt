package app.net.observe

import io.ktor.utils.io.h_2

// Copy of an existing call whose response reads from the given content
class ObservingCall(
    client: ce.a_2, content: h_2, originCall: de.a_2
) : de.a_2(client) {
    /**
     * The request forwards to the original; the response returns the given content.
     */
    init {
        m(DelegatingRequest(this, originCall.f()))
        n(ObservingResponse(this, content, originCall.g()))
    }
}
