/*
 * resolve or either reject stores its result and releases a one-shot latch that await blocks on.
 * Later calls still overwrite the fields.
 */
package testutil

import com.facebook.react.bridge.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Records how JS would see a promise settle. */
class TestPromise : Promise {
    private val latch = CountDownLatch(1)
    var value: Any? = null
    var rejection: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        latch.countDown()
    }

    override fun reject(code: String, message: String?) {
        rejection = message
        latch.countDown()
    }

    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

    /**
     * Throws IllegalStateException if nothing settled within ten seconds, and returns this for
     * chaining. The reject code is dropped.
     */
    fun await() = apply { check(latch.await(10, TimeUnit.SECONDS)) { "promise not settled" } }
}
