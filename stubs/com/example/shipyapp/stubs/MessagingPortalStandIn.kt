/*
 * Runs a loopback HTTP server that answers only unread_count, giving 401 without the session
 * cookie and 400 for any other action. The reply counts every message added so far, and nothing
 * removes them; the last one added is reported as latestInbound. The server's port is kept in a
 * system property that the JVM-wide https handler reads, and close clears it so the handler
 * refuses again.
 */
package com.example.shipyapp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.json.JSONObject

/**
 * Stand-in for the messaging portal, which can't be had here: an HTTP server on the loopback
 * address (the JDK's own) serving `php/wa-api.php?action=unread_count`, the endpoint the message
 * monitor polls. It keeps the unread inbound messages its caller adds and answers only a request
 * carrying the session cookie it was given. While it runs, the app's https requests for the
 * portal's host reach it through a URLStreamHandlerFactory of the run; other https hosts are
 * refused, so no run calls a real host.
 */
class MessagingPortalStandIn(private val sessionCookie: String) : AutoCloseable {

    private class Inbound(val messageId: String, val conversationId: String, val phone: String, val preview: String)

    private val unread = mutableListOf<Inbound>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/php/wa-api.php", ::answer)
        server.start()
        routePortalHost()
        System.setProperty(PORT_PROPERTY, server.address.port.toString())
    }

    @Synchronized
    fun addInbound(messageId: String, conversationId: String, phone: String, preview: String) {
        unread += Inbound(messageId, conversationId, phone, preview)
    }

    override fun close() {
        System.clearProperty(PORT_PROPERTY)
        server.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        val cookies = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
        val query = exchange.requestURI.query.orEmpty().split("&")
        val (code, json) = when {
            sessionCookie !in cookies -> 401 to JSONObject().put("success", false).put("error", "Not logged in")
            "action=unread_count" !in query -> 400 to JSONObject().put("success", false).put("error", "Unknown action")
            else -> 200 to unreadCount()
        }
        val body = json.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    @Synchronized
    private fun unreadCount(): JSONObject {
        val json = JSONObject().put("success", true).put("totalUnread", unread.size)
        val latest = unread.lastOrNull() ?: return json
        return json.put(
            "latestInbound",
            JSONObject()
                .put("messageId", latest.messageId)
                .put("conversationId", latest.conversationId)
                .put("phone", latest.phone)
                .put("phoneDisplay", "+" + latest.phone)
                .put("preview", latest.preview),
        )
    }

    /** Sends https requests for the portal's host to the running stand-in. */
    private class PortalHandler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            val port = System.getProperty(PORT_PROPERTY)
            if (url.host != PORTAL_HOST || port == null) throw IOException("Not reachable in this run: $url")
            return URL("http", InetAddress.getLoopbackAddress().hostAddress, port.toInt(), url.file).openConnection()
        }
    }

    companion object {
        private const val PORTAL_HOST = "messaging-portal.example"
        private const val PORT_PROPERTY = "shipyapp.portal.port"

        private fun routePortalHost() {
            try {
                URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") PortalHandler() else null }
            } catch (_: Error) {
                // A factory can be set once per JVM: an earlier stand-in's, which reads the same port.
            }
        }
    }
}
