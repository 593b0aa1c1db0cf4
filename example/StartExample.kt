/*
 * Walks the app's launch under Robolectric and plays the JS side by hand. It first waits for the
 * app's data to reach local storage. It then builds the native modules and the player view manager
 * from CalletroReactPackage, calls the loader bridge and the player in the order given, and prints
 * each answer. Every bridge call gets its own PrintingPromise and is awaited before the next, so
 * the printed lines follow the call order. The companion serves the files before the method runs
 * and closes the server after it, and show trims and converts what is printed.
 */
package example

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.calletro.app.CalletroApplication
import com.calletro.quickbrickplayerplugin.react.QuickBrickDefaultPlayerManager
import com.calletro.quickbrickplayerplugin.react.QuickBrickDefaultPlayerModule
import com.calletro.reactnative.CalletroReactPackage
import com.calletro.storage.LocalStorage
import com.calletro.ui.quickbrick.modules.ReactNativeAppLoaderBridge
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.gson.Gson
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import platform.StaticFileServer
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The start, with React Native's part played here: the platform stand-in serves stubs/platform/files on
 * 127.0.0.1, Robolectric starts the app from its manifest, and this makes the calls that JS makes at launch
 * and prints what JS receives. Not a test: run it as the README says.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = CalletroApplication::class)
class StartExample {

    /**
     * Settles once. Resolve or either reject prints "<call> -> ..." and releases the latch, so
     * await returns as soon as the bridge answers.
     */
    private class PrintingPromise(private val call: String) : Promise {
        private val settled = CountDownLatch(1)

        override fun resolve(value: Any?) = print("$call -> ${show(value)}")

        override fun reject(code: String, message: String?) = print("$call -> rejected: $message")

        /**
         * Drops the throwable and prints exactly as the two-argument reject does.
         */
        override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

        private fun print(text: String) {
            println(text)
            settled.countDown()
        }

        /**
         * Returns true if the promise settled within 10 seconds and false otherwise. The callers
         * ignore the result, so a call that never settles only costs 10 seconds before the next
         * one.
         */
        fun await() = settled.await(10, TimeUnit.SECONDS)
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 seconds until default_layout_id is present, then goes on
        // whether or not it appeared.
        while (LocalStorage.get("default_layout_id") == null && System.currentTimeMillis() < deadline) Thread.sleep(50)

        // setup() takes the activity through create, start and resume, so it can host the player
        // view. The React context then takes it as its current activity.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val react = ReactApplicationContext(app).apply { currentActivity = activity }
        val reactPackage = CalletroReactPackage()
        val modules = reactPackage.createNativeModules(react)
        // single() throws unless the package creates exactly one module of each of these types.
        val loader = modules.filterIsInstance<ReactNativeAppLoaderBridge>().single()
        val playerModule = modules.filterIsInstance<QuickBrickDefaultPlayerModule>().single()
        // The cast holds only while the player manager is the package's one view manager; single()
        // throws otherwise.
        val playerManager = reactPackage.createViewManagers(react).single() as QuickBrickDefaultPlayerManager

        // Each file type is requested and awaited in turn, in this list's order.
        for (type in listOf("pluginConfigurations", "remoteConfigurations", "pipesEndpoints", "layout", "cellStyles", "styles")) {
            PrintingPromise("AppLoaderBridge.getFile(\"$type\")").also { loader.getFile(type, null, it) }.await()
        }
        PrintingPromise("AppLoaderBridge.getCurrentLayoutId()").also { loader.getCurrentLayoutId(it) }.await()
        // The layout id is read before and after the switch, so the two printed answers show
        // whether switching to "kids" changed it.
        PrintingPromise("AppLoaderBridge.switchLayout(\"kids\")").also { loader.switchLayout("kids", null, it) }.await()
        PrintingPromise("AppLoaderBridge.getCurrentLayoutId()").also { loader.getCurrentLayoutId(it) }.await()

        // The path comes from the "entry" system property, or defaults to example/entry.json. Gson
        // parses the file into a map, which becomes the view's "entry" property.
        val entry = Gson().fromJson(File(System.getProperty("entry") ?: "example/entry.json").readText(), Map::class.java)
        // The view is created with tag 1, the id that the pause and play calls below address.
        val view = playerManager.createView(1, ThemedReactContext(react, activity))
        playerManager.updateProperties(view, mapOf("entry" to entry))
        activity.setContentView(view)
        // Robolectric's main looper runs only when told. idleFor advances its clock and runs
        // whatever became due, so the player gets 2 simulated seconds, one idle handles the pause,
        // and 1 more second follows play.
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(2))
        playerModule.pause(1)
        looper.idle()
        playerModule.play(1)
        looper.idleFor(Duration.ofSeconds(1))

        // Each recorded emission prints its first element, then the remaining elements converted
        // by show.
        react.emitted.forEach { println("JS receives ${it[0]}${it.drop(1).map(::show)}") }
    }

    companion object {
        private lateinit var server: StaticFileServer

        /**
         * Turns bridge maps and arrays into plain collections for printing, and cuts strings
         * longer than 160 characters. For example, a 200-character file body prints as its first
         * 160 characters followed by "...".
         */
        private fun show(value: Any?): Any? = when (value) {
            is ReadableMap -> value.toHashMap()
            is ReadableArray -> value.toArrayList()
            is String -> if (value.length > 160) value.take(160) + "..." else value
            else -> value
        }

        @org.junit.BeforeClass
        @JvmStatic
        fun startPlatform() {
            // Runs once before the class's method, so the files are already being served when the
            // app's start reads them.
            server = StaticFileServer(File("stubs/platform/files"), 18473)
        }

        @org.junit.AfterClass
        @JvmStatic
        fun stopPlatform() = server.close()
    }
}
