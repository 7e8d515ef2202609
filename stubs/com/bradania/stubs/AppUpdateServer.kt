/*
 * Stand-in for the vendor's app-update server, which can't be had here. It serves, on
 * 127.0.0.1, the answer it is given: GET /api/app-update answers the JSON file named on its
 * command line (read again on every request), and any other path answers 404.
 *
 * Run: AppUpdateServer <answer.json> [port]; port 0 or none picks a free one. It prints the
 * base address to hand to the app as its apiBase.
 */
package com.bradania.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object AppUpdateServer {
    fun start(answer: File, port: Int = 0): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange ->
                val found = exchange.requestMethod == "GET" && exchange.requestURI.path == "/api/app-update"
                val body = if (found) answer.readBytes() else ByteArray(0)
                if (found) exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(if (found) 200 else 404, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }

    fun base(server: HttpServer): String = "http://127.0.0.1:${server.address.port}"

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(File(args[0]), args.getOrNull(1)?.toInt() ?: 0)
        println(base(server))
    }
}
