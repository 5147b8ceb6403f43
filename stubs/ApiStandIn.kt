/*
 * Stand-in for the video web API that VideoRepository calls (its view, season and playurl paths)
 * and for the media CDN whose addresses that API hands out; not the real service. A small server on
 * a free port of 127.0.0.1 answers from stubs/api-data.json, and starting it points the api.base
 * system property at it. Tests and the README's start command run it.
 */
package com.cytador.bilishell.stubs

import com.cytador.bilishell.data.VideoRepository
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class ApiStandIn(dataFile: File = File("stubs/api-data.json")) : AutoCloseable {
    /** A media request as the stand-in saw it. */
    data class MediaRequest(val name: String, val referer: String?, val range: String?)

    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val unreachable = data.getAsJsonArray("unreachable").map { it.asString }.toSet()
    private val executor = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"
    val mediaRequests = CopyOnWriteArrayList<MediaRequest>()

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.executor = executor
        server.start()
        System.setProperty("api.base", baseUrl)
    }

    /** The address that the stand-in hands out for a media name of its data. */
    fun mediaUrl(name: String) = "$baseUrl/media/$name"

    override fun close() {
        System.clearProperty("api.base")
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        when (path) {
            "/x/web-interface/view" ->
                answer(exchange, data.getAsJsonObject("videos")[query["bvid"].orEmpty()]?.let { wrap("data", wrap("pages", it)) })
            "/pgc/view/web/season" ->
                answer(exchange, data.getAsJsonObject("seasons")[query["season_id"].orEmpty()]?.let { wrap("result", wrap("episodes", it)) })
            "/x/player/playurl" -> answer(exchange, playUrl(query))
            else -> if (path.startsWith("/media/")) serveMedia(exchange, path.removePrefix("/media/")) else exchange.sendResponseHeaders(404, -1)
        }
    }

    /** fnval=1 asks for the progressive stream, any other value for DASH. */
    private fun playUrl(query: Map<String, String>): JsonObject? {
        val stream = data.getAsJsonObject("streams").getAsJsonObject(query["cid"].orEmpty()) ?: return null
        val part = (if (query["fnval"] == "1") stream["progressive"] else stream["dash"]?.let { wrap("dash", it) }) ?: return null
        return wrap("data", withAddresses(part))
    }

    private fun wrap(name: String, value: JsonElement) = JsonObject().apply { add(name, value) }

    /** A copy in which every media name becomes the stand-in's address for it. */
    private fun withAddresses(element: JsonElement, key: String = ""): JsonElement = when {
        element.isJsonObject -> JsonObject().also { copy ->
            element.asJsonObject.entrySet().forEach { (name, value) -> copy.add(name, withAddresses(value, name)) }
        }
        element.isJsonArray -> JsonArray().also { copy -> element.asJsonArray.forEach { copy.add(withAddresses(it, key)) } }
        key in URL_KEYS -> JsonPrimitive(mediaUrl(element.asString))
        else -> element
    }

    /** Code 0 with the body, or a non-zero code and a message when there is none. */
    private fun answer(exchange: HttpExchange, body: JsonObject?) {
        val json = body ?: JsonObject().apply {
            addProperty("code", -404)
            addProperty("message", "不存在")
        }
        if (body != null) json.addProperty("code", 0)
        send(exchange, 200, json.toString().toByteArray(), "application/json; charset=utf-8")
    }

    private fun serveMedia(exchange: HttpExchange, name: String) {
        val referer = exchange.requestHeaders.getFirst("Referer")
        val range = exchange.requestHeaders.getFirst("Range")
        mediaRequests += MediaRequest(name, referer, range)
        if (name in unreachable) return exchange.sendResponseHeaders(404, -1)
        if (referer != VideoRepository.REFERER) return exchange.sendResponseHeaders(403, -1)
        val bytes = mediaBytes(name)
        val match = range?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it) }
            ?: return send(exchange, 200, bytes, "audio/mpeg")
        val first = match.groupValues[1].toInt().coerceAtMost(bytes.size)
        val last = match.groupValues[2].toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
        exchange.responseHeaders.add("Content-Range", "bytes $first-$last/${bytes.size}")
        send(exchange, 206, bytes.copyOfRange(first, last + 1), "audio/mpeg")
    }

    /**
     * Media made from its name: 20 s of constant-bitrate MPEG audio frames (128 kbit/s, 44.1 kHz,
     * mono) whose payload repeats the name, so that a player finds a duration and can seek.
     */
    private fun mediaBytes(name: String): ByteArray {
        val frame = ByteArray(FRAME_BYTES) { name[it % name.length].code.toByte() }
        FRAME_HEADER.forEachIndexed { i, byte -> frame[i] = byte.toByte() }
        return ByteArray(FRAME_BYTES * FRAMES) { frame[it % FRAME_BYTES] }
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        // A length of 0 would mean a chunked body to HttpServer; -1 means none.
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    private companion object {
        val URL_KEYS = setOf("url", "baseUrl", "backupUrl", "backup_url")
        val FRAME_HEADER = intArrayOf(0xFF, 0xFB, 0x90, 0xC0)
        const val FRAME_BYTES = 417
        const val FRAMES = 766
    }
}
