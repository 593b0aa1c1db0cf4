/*
 * Drives the X-Ray settings screen in LogActivity against the XRayPlugin that PluginManager loads.
 * It checks that the controls show the stored settings, that changes are stored and survive a
 * plugin reload, and that the chosen ADB level filters logcat output through APLogger. It also
 * covers copying the UUID label to the clipboard and the dialogs for the remote log PIN and the IP
 * target. Each UI action is followed by idling the main looper, so posted work has run before the
 * plugin's settings are read.
 */
package com.calletro.plugin.xray

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.calletro.identityservice.UUIDUtil
import com.calletro.plugin.xray.ui.LogActivity
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.xray.core.LogLevel
import model.LogLevelSetting
import model.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import resources.R

@RunWith(RobolectricTestRunner::class)
class SettingsLoggingFragmentTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var plugin: XRayPlugin

    @Before
    fun setUp() {
        AppContext.set(context)
        PluginManager.getInstance().loadPlugins(context)
        // Loading plugins creates the XRayPlugin singleton that both the screen and the assertions
        // use.
        plugin = XRayPlugin.getInstance()!!
    }

    /** The ADB level is the process's own: other tests log everything. */
    @After
    fun tearDown() = APLogger.setMinPriority(Log.VERBOSE)

    /**
     * Messages logged under the xray tag, as captured by Robolectric.
     */
    private fun logcat(): List<String> = ShadowLog.getLogsForTag("xray").map { it.msg }

    /**
     * Creates, starts and resumes the activity, then idles so that any posted work has run.
     */
    private fun open() = Robolectric.buildActivity(LogActivity::class.java).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Types the input, if any, into the latest alert dialog's custom EditText, then presses the
     * given button; null leaves the field as the dialog filled it.
     */
    private fun dialog(input: String?, button: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        if (input != null) {
            (dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(input)
        }
        dialog.getButton(button).performClick()
        idle()
    }

    @Test
    fun controlsShowTheStoredSettingsAndKeepChanges() {
        plugin.applySettings(Settings().apply {
            setNotificationEnabled(true)
            setAdbLogLevel(LogLevelSetting(LogLevel.debug))
        })
        val activity = open()
        assertTrue(activity.findViewById<SwitchCompat>(R.id.switchNotification).isChecked)
        assertFalse(activity.findViewById<SwitchCompat>(R.id.switchCrashReporting).isChecked)
        // Spinner positions match level values, so debug shows at position 1.
        assertEquals(1, activity.findViewById<Spinner>(R.id.cbAdbLogLevel).selectedItemPosition)
        val memory = activity.findViewById<Spinner>(R.id.cbMemoryLogLevel)
        // The extra last entry, at position LogLevel.values().size, is off, and it is shown when
        // no memory level is set.
        assertEquals(LogLevel.values().size, memory.selectedItemPosition)
        assertEquals("off", memory.selectedItem)

        activity.findViewById<SwitchCompat>(R.id.switchCrashReporting).performClick()
        memory.setSelection(2)
        // Choosing the last entry turns ADB logging off.
        activity.findViewById<Spinner>(R.id.cbAdbLogLevel).setSelection(LogLevel.values().size)
        idle()

        // Resets the logger priority as a fresh process would, so only the reloaded settings can
        // turn logging off.
        APLogger.setMinPriority(Log.VERBOSE) // as a new run starts
        PluginManager.getInstance().loadPlugins(context)
        val stored = XRayPlugin.getInstance()!!.getEffectiveSettings()
        assertEquals(true, stored.crashReportingEnabled())
        // Position 2 is stored as the info level.
        assertEquals(LogLevelSetting(LogLevel.info), stored.memoryLogLevel())
        // An off choice is stored as an empty LogLevelSetting.
        assertEquals(LogLevelSetting(), stored.adbLogLevel())
        // With ADB logging off, even an error produces no logcat line.
        APLogger.error("xray", "off")
        assertEquals(emptyList<String>(), logcat())
        val again = open()
        assertTrue(again.findViewById<SwitchCompat>(R.id.switchCrashReporting).isChecked)
        assertEquals(2, again.findViewById<Spinner>(R.id.cbMemoryLogLevel).selectedItemPosition)
    }

    @Test
    fun adbLevelChosenOnTheScreenFiltersLogcat() {
        // The position equals the level value, so warning filters out info.
        open().findViewById<Spinner>(R.id.cbAdbLogLevel).setSelection(LogLevel.warning.level)
        idle()
        APLogger.info("xray", "below")
        APLogger.warn("xray", "at")
        assertEquals(listOf("at"), logcat())
    }

    @Test
    fun uuidLabelCopiesTheDeviceUuid() {
        val label = open().findViewById<TextView>(R.id.lbl_uuid)
        assertEquals(UUIDUtil.getUUID(), label.text.toString())
        label.performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(UUIDUtil.getUUID(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(context.getString(R.string.msg_uuid_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun remoteLogConnectsWithAPinAndDisconnects() {
        val button = open().findViewById<Button>(R.id.btnRemoteLog)
        assertEquals(context.getString(R.string.btn_xray_remote_zapp_disabled), button.text.toString())
        button.performClick()
        // An empty PIN connects nothing and leaves the default settings.
        dialog("", DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings(), plugin.getEffectiveSettings())

        button.performClick()
        // A PIN is stored as the token together with the remote log URL, and the button switches
        // to its disable label.
        dialog("4821", DialogInterface.BUTTON_POSITIVE)
        val connected = Settings().apply {
            setRemoteLogUrl("http://127.0.0.1:18473/logs/")
            setRemoteLogToken("4821")
        }
        assertEquals(connected, plugin.getEffectiveSettings())
        assertEquals(context.getString(R.string.btn_xray_remote_logz_disable), button.text.toString())

        // Pressing while connected disconnects without a dialog and restores the defaults.
        button.performClick()
        idle()
        assertEquals(Settings(), plugin.getEffectiveSettings())
    }

    @Test
    fun ipTargetDialogNormalizesAndClears() {
        val button = open().findViewById<Button>(R.id.btnIPLog)
        assertEquals(context.getString(R.string.btn_xray_remote_zapp_disabled), button.text.toString())
        button.performClick()
        dialog("localhost:4564", DialogInterface.BUTTON_POSITIVE)
        assertEquals("http://localhost:4564/", button.text.toString())

        button.performClick()
        // The dialog opens with the current target filled in, so confirming it unchanged keeps
        // that target.
        dialog(null, DialogInterface.BUTTON_POSITIVE)
        assertEquals("http://localhost:4564/", plugin.getEffectiveSettings().remoteIpTarget())
        button.performClick()
        // A value that already has a scheme is kept as typed.
        dialog("ws://10.0.0.2:4564", DialogInterface.BUTTON_POSITIVE)
        assertEquals("ws://10.0.0.2:4564", button.text.toString())

        button.performClick()
        // The neutral button clears the target and resets the label.
        dialog(null, DialogInterface.BUTTON_NEUTRAL)
        assertEquals(null, plugin.getEffectiveSettings().remoteIpTarget())
        assertEquals(context.getString(R.string.btn_xray_remote_zapp_disabled), button.text.toString())
    }
}
