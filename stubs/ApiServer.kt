// Stand-in for the app's API server, which is not part of this project: an HTTP server on
// loopback that serves the three POST paths of ApiService. States and districts come from
// states.json beside this file; profiles are kept in memory, per unique_token, while it runs.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Each of the three paths sends its parsed JSON body through answer, where a handler fills an
 * empty reply that always goes back with HTTP 200, so failures show only as status "false" in the
 * body. A profile can be read only after an update with the same token succeeded, which needs a
 * state_id and district_id found in states.json. The read renames fields (paytm becomes
 * paytm_number) and looks up state and district names by id. Its empty payment_details and address
 * arrays are added before any check, so they appear even in a "false" reply.
 */
class ApiServer(port: Int) {
    private val data = ApiServer::class.java.getResourceAsStream("/states.json")!!.reader().use {
        JsonParser.parseReader(it).asJsonObject
    }
    private val profiles = ConcurrentHashMap<String, JsonObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/getstateandcity") { answer(it, ::states) }
        server.createContext("/updateuserprofile") { answer(it, ::update) }
        server.createContext("/getuserprofiledata") { answer(it, ::profile) }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange, handle: (JsonObject, JsonObject) -> Unit) {
        val request = exchange.requestBody.reader().use { JsonParser.parseReader(it).asJsonObject }
        val reply = JsonObject()
        handle(request, reply)
        val body = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** Answers "false" to a request whose app_key or unique_token is empty. */
    private fun rejected(request: JsonObject, reply: JsonObject): Boolean {
        val missing = listOf("app_key", "unique_token").filter { text(request, it).isEmpty() }
        if (missing.isNotEmpty()) status(reply, "false", missing.joinToString(" and ") + " must not be empty")
        return missing.isNotEmpty()
    }

    private fun status(reply: JsonObject, status: String, msg: String) {
        reply.addProperty("status", status)
        reply.addProperty("msg", msg)
    }

    private fun states(request: JsonObject, reply: JsonObject) {
        if (rejected(request, reply)) return
        status(reply, "true", "States and districts")
        reply.add("state", data["state"])
        reply.add("city", data["city"])
    }

    private fun update(request: JsonObject, reply: JsonObject) {
        if (rejected(request, reply)) return
        if (find("state", "state_id", text(request, "state_id")) == null ||
            find("city", "district_id", text(request, "district_id")) == null
        ) return status(reply, "false", "Unknown state or district")
        profiles[text(request, "unique_token")] = request
        status(reply, "true", "Profile updated")
    }

    private fun profile(request: JsonObject, reply: JsonObject) {
        val payments = JsonArray()
        val addresses = JsonArray()
        reply.add("payment_details", payments)
        reply.add("address", addresses)
        if (rejected(request, reply)) return
        val stored = profiles[text(request, "unique_token")]
            ?: return status(reply, "false", "No profile stored")
        payments.add(copy(stored, "bank_name" to "bank_name", "ifsc_code" to "ifsc_code",
            "ac_number" to "ac_number", "ac_holder_name" to "ac_holder_name",
            "paytm" to "paytm_number", "phonepe" to "phone_pay_number", "googlepay" to "google_pay_number"))
        val address = copy(stored, "address_line_1" to "address_lane_1", "pin_code" to "pin_code")
        address.add("state_name", find("state", "state_id", text(stored, "state_id"))!!["state_name"])
        address.add("district_name", find("city", "district_id", text(stored, "district_id"))!!["district_name"])
        addresses.add(address)
        status(reply, "true", "Profile found")
    }

    private fun find(array: String, key: String, id: String): JsonObject? =
        data.getAsJsonArray(array).map { it.asJsonObject }.firstOrNull { text(it, key) == id }

    private fun copy(from: JsonObject, vararg keys: Pair<String, String>): JsonObject {
        val to = JsonObject()
        keys.forEach { (sent, answered) -> to.addProperty(answered, text(from, sent)) }
        return to
    }

    private fun text(json: JsonObject, key: String): String =
        json[key]?.takeUnless { it.isJsonNull }?.asString?.trim() ?: ""
}

/** Starts the stand-in on the port that -Dstub.port gives (8080 by default) until stopped. */
fun main() {
    val server = ApiServer(System.getProperty("stub.port", "8080").toInt())
    server.start()
    println("API server stand-in on http://localhost:${server.port}/")
}
