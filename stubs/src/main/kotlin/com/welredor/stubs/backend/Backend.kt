// Stand-in for the SDK's backend (its CDN and its API), for the example app and the tests: it
// serves the files in a data folder and does the API's work in memory. It is not the vendor's
// backend.
package com.welredor.stubs.backend

import com.squareup.moshi.Moshi
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * CDN files are served under `/cdn/` from the data folder; the API lives under `/v2.0/` and at
 * the host root (`/v1.0/state`, `/sdk-errors/v2/errors`). Every request must carry the API key of
 * its workspace (data/workspaces.json), or it is refused with 401.
 */
class Backend(private val data: File) {
    private val server = MockWebServer()
    private val moshi = Moshi.Builder().build()
    private val json = moshi.adapter(Any::class.java).serializeNulls()
    private val keys: Map<String, String> = read("workspaces.json")

    /** What the backend received, by kind: events, identities, states, legacy states, metrics, errors, tpd usage, classifications. */
    private val received = mutableMapOf<String, MutableList<Any?>>()

    private val aliasToUser = mutableMapOf<String, String>()
    private val eventsByUser = mutableMapOf<String, MutableList<Map<String, Any?>>>()
    private val statesByGroup = mutableMapOf<String, MutableList<Triple<Long, String, String>>>()

    val cdnUrl: String get() = server.url("/cdn/").toString()
    val apiUrl: String get() = server.url("/v2.0/").toString()

    fun start(port: Int = 0): Backend = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@Backend) { answer(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun stop() = server.shutdown()

    fun received(kind: String): List<Any?> = synchronized(this) { received[kind].orEmpty().toList() }

    private fun record(kind: String, value: Any?) {
        received.getOrPut(kind) { mutableListOf() }.add(value)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> read(name: String): T = json.fromJson(File(data, name).readText()) as T

    private fun ok(body: Any?) = MockResponse().setResponseCode(200).setBody(json.toJson(body))

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return status(400)
        val path = url.encodedPath
        val key = request.getHeader("X-API-Key")
        if (path.startsWith("/cdn/")) return file(path.removePrefix("/cdn/"), key)

        // API calls name their workspace in the Authorization header.
        val auth = request.getHeader("Authorization").orEmpty().split(" ")
            .mapNotNull { part -> part.split("=", limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }.toMap()
        val workspace = auth["workspace"]
        if (workspace == null || keys[workspace] == null || keys[workspace] != auth["key"] || key != auth["key"]) {
            return status(401)
        }
        val body = request.body.readUtf8().takeIf { it.isNotEmpty() }?.let { json.fromJson(it) }
        return when (path) {
            "/v2.0/identify" -> identify(body as Map<*, *>)
            "/v2.0/batch/events" -> trackEvents(body as List<*>)
            "/v2.0/events" -> getEvents(url.queryParameter("user_id"), url.queryParameter("from"), url.queryParameter("to"))
            "/v1.0/state" -> synchroniseState(body as Map<*, *>, url.queryParameter("fetch_unseen") == "true")
            "/v1.0/state/legacy" -> status(200).also { record("legacyStates", body) }
            "/v2.0/internal/metrics" -> status(200).also { record("metrics", body) }
            "/sdk-errors/v2/errors" -> status(200).also { (body as List<*>).forEach { record("errors", it) } }
            "/v2.0/tpd/usage" -> status(200).also { record("tpdUsage", body) }
            "/v2.0/tpd" -> thirdPartyData(body as Map<*, *>)
            "/v2.0/geoip" -> ok(read<Any>("geoip.json"))
            "/v2.0/watson" -> watson(url.queryParameter("url").orEmpty())
            "/v2.0/clm/segments" -> classificationModels(body as Map<*, *>)
            else -> status(404)
        }
    }

    /**
     * A file whose name starts with a workspace id is served only with that workspace's key. Each
     * workspace's script (android/{id}-android-5.js, -4.js) is scripts/android.js unless it has its own.
     */
    private fun file(name: String, key: String?): MockResponse {
        val workspace = keys.keys.firstOrNull { name.substringAfterLast('/').startsWith(it) }
        val file = File(data, name).takeIf { it.isFile || !name.endsWith(".js") } ?: File(data, "scripts/android.js")
        return when {
            workspace == null || !file.isFile -> status(404)
            keys[workspace] != key -> status(401)
            else -> MockResponse().setResponseCode(200).setBody(file.readText())
        }
    }

    /** The same alias always gives the same user id; aliases met together join that user. */
    private fun identify(body: Map<*, *>): MockResponse {
        val aliases = (body["aliases"] as List<*>).map { it as Map<*, *> }.map { "${it["tag"]}:${it["id"]}" }
        val user = aliases.firstNotNullOfOrNull { aliasToUser[it] } ?: UUID.randomUUID().toString()
        aliases.forEach { aliasToUser[it] = user }
        record("identities", body)
        return ok(mapOf("user_id" to user))
    }

    private fun trackEvents(events: List<*>): MockResponse = ok(events.map { it as Map<*, *> }.map { event ->
        val userId = event["user_id"] as? String
        val name = event["name"] as? String
        val time = (event["time"] as? String)?.let { runCatching { dates().parse(it) }.getOrNull() }
        val problem = when {
            userId.isNullOrEmpty() -> "user_id is required"
            name.isNullOrEmpty() -> "name is required"
            time == null -> "time is not a date"
            else -> null
        }
        if (problem != null) {
            mapOf(
                "code" to 400,
                "body" to mapOf(
                    "request_id" to UUID.randomUUID().toString(),
                    "error" to mapOf("status" to "Bad Request", "code" to 400, "message" to problem, "cause" to null, "docs" to "")
                )
            )
        } else {
            val id = UUID.randomUUID().toString()
            val stored = event.entries.associate { it.key.toString() to it.value } + ("id" to id)
            eventsByUser.getOrPut(userId!!) { mutableListOf() }.add(stored)
            record("events", stored)
            mapOf("code" to 200, "body" to mapOf("id" to id, "time" to event["time"]))
        }
    })

    private fun getEvents(userId: String?, from: String?, to: String?): MockResponse {
        val format = dates()
        val fromTime = from?.let { format.parse(it) } ?: Date(0)
        val toTime = to?.let { format.parse(it) } ?: Date(Long.MAX_VALUE)
        return ok(eventsByUser[userId].orEmpty().filter { format.parse(it["time"] as String) in fromTime..toTime })
    }

    /**
     * Keeps each group's states in order of arrival; the offset is their count. Answers with what
     * other event sources of the group wrote after the offset given, newest last.
     */
    private fun synchroniseState(body: Map<*, *>, fetchUnseen: Boolean): MockResponse {
        val group = body["group_id"] as String
        val source = body["event_source_id"] as String
        val states = statesByGroup.getOrPut(group) { mutableListOf() }
        val state = body["state"] as String
        if (state.isNotEmpty() && state != "{}") {
            states.add(Triple(states.size + 1L, source, state))
            record("states", body)
        }
        val lastSeen = (body["last_seen_offset"] as Number).toLong()
        val unseen = states.filter { (offset, from, _) -> offset > lastSeen && from != source }
        if (!fetchUnseen || unseen.isEmpty()) return status(200)
        val merged = unseen.fold(mapOf<String, Any?>()) { acc, (_, _, s) -> acc + (json.fromJson(s) as Map<String, Any?>) }
        return ok(mapOf("state" to json.toJson(merged), "state_offset" to states.size.toLong()))
    }

    /** Segments per alias from data/tpd.json, keyed "tag:alias", joined per provider. */
    private fun thirdPartyData(body: Map<*, *>): MockResponse {
        val table: Map<String, Map<String, List<String>>> = read("tpd.json")
        val aliases = (body["user_id"] as Map<*, *>).map { (tag, alias) -> "$tag:$alias" }
        val segments = mutableMapOf<String, MutableSet<String>>()
        aliases.mapNotNull { table[it] }.forEach { it.forEach { (provider, segs) -> segments.getOrPut(provider) { mutableSetOf() } += segs } }
        return ok(segments.mapValues { it.value.sorted() })
    }

    /** Classifies a page by the words of its URL, through the rules of data/watson.json. */
    private fun watson(url: String): MockResponse {
        val rules: Map<String, String> = read("watson.json")
        val words = url.lowercase(Locale.ROOT).split(Regex("[^a-z0-9]+")).filter { it.length > 2 }.distinct()
        val labels = words.mapNotNull { rules[it] }.distinct()
        return ok(
            mapOf(
                "keywords" to words.map { mapOf("text" to it, "relevance" to 1.0 / words.size) },
                "taxonomy" to labels.map { mapOf("label" to it, "score" to 1.0 / labels.size) },
                "sentiment" to mapOf("document" to mapOf("label" to "neutral", "score" to 0.0))
            )
        )
    }

    /** Cohorts and activations from the user's cohorts, through the rules of data/clm.json. */
    private fun classificationModels(body: Map<*, *>): MockResponse {
        val rules: Map<String, Map<String, List<String>>> = read("clm.json")
        val matched = (body["userCohorts"] as List<*>).mapNotNull { rules[(it as Number).toLong().toString()] }
        fun all(key: String) = matched.flatMap { it[key].orEmpty() }.distinct()
        record("classifications", body)
        return ok(mapOf("cohorts" to all("cohorts"), "gam" to all("gam"), "xandrSsp" to all("xandrSsp")))
    }

    private fun dates() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    companion object {
        /** Runs alone: `Backend [port] [data folder]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val data = File(args.getOrNull(1) ?: listOf("stubs/data", "data").first { File(it).isDirectory })
            val backend = Backend(data).start(args.getOrNull(0)?.toInt() ?: 8080)
            println("Backend stand-in: CDN ${backend.cdnUrl}  API ${backend.apiUrl}  data ${data.absolutePath}")
        }
    }
}
