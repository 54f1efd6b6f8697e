/*
 * STAND-IN for the backend's HLS stream (part of the stub backend): serves the playlist and the
 * segments under stubs/resources/stream/ for a lecture only to requests that carry a live
 * x-segment-token for that lecture, issued to the device named in x-device-fingerprint.
 */
package com.dradarex.stubs

import com.sun.net.httpserver.HttpExchange

internal object StreamServer {
    fun serve(ex: HttpExchange, path: String): Triple<Int, ByteArray, String> {
        val parts = path.split('/')                       // stream/{lectureId}/{file}
        val token = ex.requestHeaders.getFirst("x-segment-token")
        StubBackend.streamRequests += path to token
        if (parts.size != 3 || !StubBackend.segmentTokenValid(token, parts[1], ex.requestHeaders.getFirst("x-device-fingerprint")))
            return Triple(403, "segment token missing, expired or not for this lecture".toByteArray(), "text/plain")
        val file = StreamServer::class.java.getResourceAsStream("/stream/${parts[2]}")?.use { it.readBytes() }
            ?: return Triple(404, "no such segment".toByteArray(), "text/plain")
        return Triple(200, file, if (parts[2].endsWith(".m3u8")) "application/vnd.apple.mpegurl" else "video/mp2t")
    }
}
