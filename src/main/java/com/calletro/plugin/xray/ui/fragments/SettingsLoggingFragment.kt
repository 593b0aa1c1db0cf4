/*
 * Builds a logging settings screen from the effective settings of the XRayPlugin singleton,
 * binding switches and log level spinners to individual fields. Every control change goes through
 * updateSetting, which fetches settings at that moment, changes one field and applies them back to
 * the plugin. The remote log and IP target buttons open dialogs that write settings directly, and
 * their labels are refreshed from the plugin's settings live data for as long as the view lives.
 * When no plugin instance exists, the inflated layout is returned with no values or listeners
 * bound.
 */
package com.calletro.plugin.xray.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import resources.R

import com.calletro.identityservice.UUIDUtil
import com.calletro.plugin.xray.XRayPlugin
import com.calletro.plugin.xray.ui.LogActivity
import com.calletro.xray.core.LogLevel

import extensions.onItemSelected

import model.LogLevelSetting
import model.Settings

import utils.ClipboardUtils

class SettingsLoggingFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() = SettingsLoggingFragment()

        /**
         * A position at or past the number of LogLevel values yields a LogLevelSetting built with
         * no level; the trailing "off" item that bindLogLevel appends sits exactly at that index,
         * so choosing it lands here.
         */
        fun fromPosition(position: Int) = if (LogLevel.values().size <= position) {
            LogLevelSetting()
        } else {
            val level = LogLevel.values()[position]
            LogLevelSetting(level)
        }

        /**
         * Fills the spinner with every LogLevel name in enum order and then "off", so "off" sits
         * at index LogLevel.values().size, which is the index fromPosition treats as past the end.
         */
        fun bindLogLevel(
            spinner: Spinner, logLevel: LogLevelSetting?, listener: (Int) -> Unit
        ) {
            spinner.apply {
                adapter = ArrayAdapter(
                    context, android.R.layout.simple_list_item_1,
                    listOf(*LogLevel.values().map { it.name }.toTypedArray(), "off")
                )

                val level = logLevel?.level
                if (level == null) {
                    // A null setting or a setting with no level both select the trailing "off"
                    // item.
                    setSelection(LogLevel.values().size /* is OFF */)
                } else {
                    // The selection index is taken from the level's numeric level value, which is
                    // treated here as its position in the enum list.
                    setSelection(level.level)
                }
            }
            // The listener is registered in a posted runnable, so it is attached only after the
            // setSelection call above has already run.
            spinner.post {
                spinner.onItemSelected { listener(it) }
            }
        }

        fun normalizeRemoteTarget(target: String): String = with(target) {
            when {
                // ws://192.168.88.134:4564
                startsWith(prefix = "ws") -> this
                // http://192.168.88.134:4564/
                else -> (if (!(startsWith("http://") || startsWith("https://"))) "http://$target" else this)
                    .let {
                        if (!it.endsWith("/")) "$it/" else it
                    }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.xray_fragment_settings_logging, container, false)
        view.setTag(R.id.fragment_title_tag, "Logging")

        // If the plugin is null, none of the switches, spinners or buttons below receive values or
        // listeners.
        val plugin: XRayPlugin? = XRayPlugin.getInstance()
        if (plugin != null) {
            // This snapshot only seeds the initial control states; listeners go through
            // updateSetting, which reads settings again when it runs.
            val settings = plugin.getEffectiveSettings()
            view.findViewById<SwitchCompat>(R.id.switchNotification).apply {
                // Comparing with true makes a null value show as unchecked.
                isChecked = true == settings.notificationEnabled()
                setOnCheckedChangeListener { _, isChecked ->
                    updateSetting(plugin) { settings: Settings ->
                        settings.setNotificationEnabled(isChecked)
                    }
                }
            }
            view.findViewById<SwitchCompat>(R.id.switchCrashReporting).apply {
                isChecked = true == settings.crashReportingEnabled()
                setOnCheckedChangeListener { _, isChecked ->
                    updateSetting(plugin) { settings: Settings ->
                        settings.setCrashReportingEnabled(isChecked)
                    }
                }
            }
            view.findViewById<SwitchCompat>(R.id.switchShortcut).apply {
                isChecked = true == settings.shortcutEnabled()
                setOnCheckedChangeListener { _, isChecked ->
                    updateSetting(plugin) { settings: Settings ->
                        settings.setShortcutEnabled(isChecked)
                    }
                }
            }

            // LogLevels
            view.findViewById<Spinner>(R.id.cbAdbLogLevel).let {
                // The spinner position is turned back into a LogLevelSetting by fromPosition
                // before being stored.
                bindLogLevel(it, settings.adbLogLevel()) { position ->
                    updateSetting(plugin) { settings ->
                        settings.setAdbLogLevel(fromPosition(position))
                    }
                }
            }

            view.findViewById<Spinner>(R.id.cbMemoryLogLevel).let {
                bindLogLevel(it, settings.memoryLogLevel()) { position ->
                    updateSetting(plugin) { settings: Settings ->
                        settings.setMemoryLogLevel(fromPosition(position))
                    }
                }
            }
            view.findViewById<Spinner>(R.id.cbFileLogLevel).let {
                bindLogLevel(it, settings.fileLogLevel()) { position ->
                    updateSetting(plugin) { settings: Settings ->
                        settings.setFileLogLevel(fromPosition(position))
                    }
                }
            }
            view.findViewById<Spinner>(R.id.cbReactLogLevel).let {
                bindLogLevel(it, settings.reactLogLevel()) { position ->
                    updateSetting(plugin) { settings: Settings ->
                        settings.setReactLogLevel(fromPosition(position))
                    }
                }
            }

            view.findViewById<SwitchCompat>(R.id.switchReactNativeDebugLogging).apply {
                isChecked = true == settings.reactNativeDebugLoggingEnabled()
                setOnCheckedChangeListener { _, isChecked ->
                    updateSetting(plugin) { settings: Settings ->
                        settings.setReactNativeDebugLoggingEnabled(isChecked)
                    }
                }
            }

            // Remote logz
            view.also {
                // UUID, copied to the clipboard on click
                it.findViewById<ViewGroup>(R.id.cnt_remoteLog).findViewById<TextView>(R.id.lbl_uuid)
                    .apply {
                        // The label shows the UUID, and the click handler reads it again rather
                        // than copying the label text.
                        text = UUIDUtil.getUUID()
                        setOnClickListener {
                            ClipboardUtils.copyToClipboard(context, UUIDUtil.getUUID(), "UUID")
                            Toast.makeText(context, R.string.msg_uuid_copied, Toast.LENGTH_LONG)
                                .show()
                        }
                    }

                // Connect button
                it.findViewById<Button>(R.id.btnRemoteLog).apply {
                    setOnClickListener {
                        toggleRemoteLog(plugin)
                    }
                    // The label is set once now, then the observer keeps it in step with later
                    // settings; observing with viewLifecycleOwner ends updates when the fragment's
                    // view is destroyed.
                    updateRemoteLogButton(this, settings)
                    plugin.getSettingsLiveData().observe(viewLifecycleOwner) { settings ->
                        updateRemoteLogButton(this, settings)
                    }
                }

                // IP Log Button
                it.findViewById<Button>(R.id.btnIPLog).apply {
                    updateIpLogButton(this, settings)
                    setOnClickListener {
                        showTargetIpDialog(plugin)
                    }
                    plugin.getSettingsLiveData().observe(viewLifecycleOwner) { settings ->
                        updateIpLogButton(this, settings)
                    }
                }
            }
        }
        return view
    }

    /**
     * A null or empty remote log URL shows the disabled text; any other value shows the label for
     * disabling.
     */
    private fun updateRemoteLogButton(button: Button, settings: Settings) {
        button.text =
            if (settings.remoteLogUrl().isNullOrEmpty()) {
                getString(R.string.btn_xray_remote_zapp_disabled)
            } else {
                getString(R.string.btn_xray_remote_logz_disable)
            }
    }

    private fun updateIpLogButton(button: Button, settings: Settings) {
        // When a target is set, the button shows the target text itself instead of a fixed label.
        button.text = if (settings.remoteIpTarget().isNullOrEmpty()) {
            getString(R.string.btn_xray_remote_zapp_disabled)
        } else {
            settings.remoteIpTarget()
        }
    }

    /**
     * The dialog is prefilled with the current target; the neutral button clears it, and OK stores
     * the normalized input.
     */
    private fun showTargetIpDialog(plugin: XRayPlugin) {
        val settings = plugin.getEffectiveSettings()
        val editText = EditText(requireActivity()).apply {
            setText(settings.remoteIpTarget())
        }

        AlertDialog.Builder(requireActivity())
            .setView(editText)
            .setTitle(R.string.dlg_xray_remote_target_ip_title)
            .setNeutralButton(R.string.btn_xray_remote_logz_disable) { _, _ ->
                settings.setRemoteIpTarget(null)
                // Applies the settings object fetched when the dialog opened, not one read at
                // click time.
                plugin.applySettings(settings)
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val editTextInput = editText.text.toString()
                if (editTextInput == settings.remoteIpTarget()) {
                    return@setPositiveButton
                }
                settings.setRemoteIpTarget(normalizeRemoteTarget(editTextInput))
                plugin.applySettings(settings)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * With no remote log URL set, a PIN prompt is shown; otherwise the URL and token are cleared
     * together and applied, which disconnects.
     */
    private fun toggleRemoteLog(plugin: XRayPlugin) {

        val settings = plugin.getEffectiveSettings()
        if (settings.remoteLogUrl().isNullOrEmpty()) {
            // prompt
            val activity: FragmentActivity = requireActivity()
            val editText = EditText(activity)
            AlertDialog.Builder(activity)
                .setView(editText)
                .setTitle("PIN")
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val target = editText.text.toString()
                    // An empty PIN, or a host activity that is not a LogActivity, closes the
                    // dialog with no change.
                    if (target.isNotEmpty() && activity is LogActivity) {
                        activity.changeTarget(target)
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else {
            // To Disconnect
            settings.setRemoteLogUrl(null)
            settings.setRemoteLogToken(null)
            plugin.applySettings(settings)
        }
    }
}

/**
 * Read, modify, apply: each call fetches settings when it runs, changes them through the given
 * lambda and hands the same object back to the plugin.
 */
private fun updateSetting(plugin: XRayPlugin, update: (settings: Settings) -> Unit) {
    val settings = plugin.getEffectiveSettings()
    update(settings)
    plugin.applySettings(settings)
}
