/*
 * Checks that RequestResolver.buildRequest fills {{key}} placeholders in the URL from session
 * storage and builds the query, ctx, header and body parts from the endpoint's parameters,
 * URL-encoding the values. A parameter with no stored value is left out, while an unresolvable
 * placeholder in the URL makes the whole request null.
 */
package com.calletro.plugin.remoteinfo

import android.util.Base64
import app.remoteinfo.Endpoint
import app.remoteinfo.Parameter
import com.calletro.plugin.remoteinfo.resolvers.RequestResolver
import com.calletro.plugin.remoteinfo.resolvers.model.KeyType
import com.calletro.plugin.remoteinfo.resolvers.model.MIMEType
import com.calletro.plugin.remoteinfo.resolvers.model.Method
import com.calletro.session.SessionStorage
import com.calletro.util.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RequestResolverTest {

    @Test
    fun buildsTheRequestFromStorage() {
        AppContext.set(RuntimeEnvironment.getApplication())
        SessionStorage.set("q", "a&b=c")
        // Stored under namespace user, so the ctx parameter names it user.id and maps it to id,
        // which gives {"id":"7"}.
        SessionStorage.set("id", "7", "user")
        val endpoint = Endpoint(
            Method.post, MIMEType.form, listOf(
                Parameter("user.id", null, KeyType.ctx, "id"),
                Parameter("absent", null, KeyType.query, null),
                Parameter("q", "extra", KeyType.query, null),
                Parameter("q", null, KeyType.body, null)
            )
        )

        val request = RequestResolver.buildRequest("http://host/p?v={{q}}", endpoint)!!

        val ctx = Base64.encodeToString("""{"id":"7"}""".toByteArray(), Base64.NO_WRAP)
        // a&b=c is encoded both in the template and in the extra query parameter, absent is
        // dropped, and ctx comes last.
        assertEquals("http://host/p?v=a%26b%3Dc&extra=a%26b%3Dc&ctx=" + ctx.replace("=", "%3D"), request.url)
        assertEquals(Method.post, request.method)
        assertEquals(mapOf("Content-Type" to "application/x-www-form-urlencoded"), request.headers)
        // Body values are kept unencoded.
        assertEquals(mapOf("q" to "a&b=c"), request.body)
        assertNull(RequestResolver.buildRequest("http://host/{{ctx/missing}}/{{q}}", endpoint))
    }
}
