/*
 * Exercises RemoteInfoFetcher's two hooks against a local test server. executeOnStartup
 * synchronously copies extra_context_keys, given as an object or as a JSON string, into session
 * storage under one namespace per entry. executeOnApplicationReady looks remote_url up in the
 * endpoint table cached under "endpoints", fills the template and parameters from storage,
 * requests it and stores the answer's storage_keys. With wait_for_completion the hook finishes
 * after the fetch, otherwise before it. Missing configuration, an unresolved endpoint or
 * placeholder, or no network make the hook finish at once without any request.
 */
package com.calletro.plugin.remoteinfo

import android.content.Context
import android.net.ConnectivityManager
import android.util.Base64
import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.Plugin
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.AppContext
import com.google.gson.JsonParser
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testutil.TestServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RemoteInfoFetcherTest {

    /**
     * In this endpoint table, /info/user puts user into the ctx blob as user_id, sends token as a
     * bearer header and lang as query parameter l, and sends user again as header X-User and as
     * body field who.
     */
    private val endpoints = """{"endpoints": {
        "/info": {"method": "get", "context_obj": []},
        "/info/user": {"method": "post", "mime_type": "json", "context_obj": [
            {"key": "user", "type": "ctx", "mapping": "user_id"},
            {"key": "token", "type": "bearerHeader"},
            {"key": "lang", "type": "query", "mapper": "l"},
            {"key": "user", "type": "header", "mapping": "X-User"},
            {"key": "user", "type": "body", "mapping": "who"}]}}}"""
    /**
     * Answers by path; the version 2 answer for /info is one the fetcher logs as unsupported.
     */
    private val server = TestServer(
        mapOf(
            "/endpoints" to endpoints,
            "/info/user" to """{"version": 1, "storage_keys": {"fetched": {"plan": "gold", "n": 3}}}""",
            "/info" to """{"version": 2}"""
        )
    )
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppContext.set(context)

    @After
    fun tearDown() = server.close()

    private fun fetcher(configuration: String) = RemoteInfoFetcher().apply {
        setPluginModel(Plugin("remote", null, JsonParser.parseString(configuration).asJsonObject.asMap()))
    }

    /** Runs the hook; returns whether it finished before the call returned, and waits for it otherwise. */
    private fun runReady(fetcher: RemoteInfoFetcher): Boolean {
        val finished = CountDownLatch(1)
        fetcher.executeOnApplicationReady(context) { finished.countDown() }
        // The count is read right after the call returns, so zero means the hook completed
        // synchronously.
        val atOnce = finished.count == 0L
        assertTrue(finished.await(10, TimeUnit.SECONDS))
        return atOnce
    }

    @Test
    fun startupStoresExtraContextKeysPerNamespace() {
        val finished = CountDownLatch(1)
        // Scalars are stored as strings and nested objects as JSON text; the non-object entry bad
        // does not stop b from being stored.
        fetcher("""{"extra_context_keys": {"a": {"s": "x", "n": 5, "o": {"p": 1}}, "bad": 3, "b": {"k": "v"}}}""")
            .executeOnStartup(context) { finished.countDown() }
        // Startup completes before executeOnStartup returns.
        assertEquals(0, finished.count)
        assertEquals("x", SessionStorage.get("s", "a"))
        assertEquals("5", SessionStorage.get("n", "a"))
        assertEquals("{\"p\":1}", SessionStorage.get("o", "a"))
        assertEquals("v", SessionStorage.get("k", "b"))

        fetcher("""{"extra_context_keys": "{\"c\": {\"k\": \"w\"}}"}""").executeOnStartup(context) {}
        assertEquals("w", SessionStorage.get("k", "c"))

        // A null value removes the key that the previous call stored.
        fetcher("""{"extra_context_keys": {"c": {"k": null}}}""").executeOnStartup(context) {}
        assertNull(SessionStorage.get("k", "c"))
    }

    @Test
    fun applicationReadyRequestsTheResolvedEndpointAndStoresItsKeys() {
        // Endpoints must be cached before the hook runs; nextRequest drains the server's record of
        // that fetch so later checks see only the hook's request.
        LoaderCache.default.fetch("${server.url}/endpoints", "endpoints")
        server.nextRequest()
        SessionStorage.set("user", "u 1")
        LocalStorage.set("token", "t0")
        LocalStorage.set("lang", "en")

        // wait_for_completion given as the string "true" still makes the hook wait for the fetch.
        val atOnce = runReady(fetcher("""{"remote_url": "${server.url}/info/user?name={{user}}", "wait_for_completion": "true"}"""))

        assertEquals(false, atOnce)
        assertEquals("gold", SessionStorage.get("plan", "fetched"))
        assertEquals("3", SessionStorage.get("n", "fetched"))
        val request = server.nextRequest()!!
        assertEquals("POST", request.method)
        val ctx = Base64.encodeToString("""{"user_id":"u 1"}""".toByteArray(), Base64.NO_WRAP)
        // The {{user}} placeholder is URL-encoded ("u 1" becomes u%201), the query parameter
        // follows, and ctx carries the Base64 of the ctx parameters as JSON, with =
        // percent-encoded.
        assertEquals("/info/user?name=u%201&l=en&ctx=" + ctx.replace("=", "%3D"), request.uri)
        assertEquals("Bearer t0", request.headers["Authorization"])
        assertEquals("u 1", request.headers["X-user"])
        // The json mime type sends a JSON body with that content type.
        assertEquals("application/json", request.headers["Content-type"])
        assertEquals("u 1", JSONObject(request.body).getString("who"))
    }

    @Test
    fun withoutWaitingTheHookFinishesBeforeTheFetch() {
        LoaderCache.default.fetch("${server.url}/endpoints", "endpoints")
        server.nextRequest()
        val release = CountDownLatch(1)
        // Holding back the server's answer shows that the hook finished without waiting for the
        // fetch.
        server.beforeAnswer = { release.await(10, TimeUnit.SECONDS) }

        assertTrue(runReady(fetcher("""{"remote_url": "${server.url}/info"}""")))
        release.countDown()
        assertEquals("/info", server.nextRequest()!!.uri)
        val deadline = System.currentTimeMillis() + 10_000
        // The version 2 payload is rejected after the hook has already finished, so the log is
        // polled until that message appears.
        while (ShadowLog.getLogsForTag(TAG).none { it.msg.contains("Unsupported payload version: 2") }) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun missingPiecesFinishAtOnceWithoutARequest() {
        // No remote_url is configured.
        assertTrue(runReady(fetcher("""{"wait_for_completion": true}""")))
        // Endpoints have not been fetched yet in this test, so the URL cannot be resolved.
        assertTrue(runReady(fetcher("""{"remote_url": "${server.url}/info"}""")))
        LoaderCache.default.fetch("${server.url}/endpoints", "endpoints")
        server.nextRequest()
        // The placeholder has no stored value.
        assertTrue(runReady(fetcher("""{"remote_url": "${server.url}/info?x={{missing_key}}", "wait_for_completion": true}""")))
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // There is no active network.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertTrue(runReady(fetcher("""{"remote_url": "${server.url}/info", "wait_for_completion": true}""")))
        // None of these cases reached the server.
        assertNull(server.requests.poll(200, TimeUnit.MILLISECONDS))
    }
}
