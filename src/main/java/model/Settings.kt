/*
 * Getters return the stored value as it is, so callers must handle null themselves. As a data
 * class, it gets equals, hashCode, toString and copy over all its constructor fields.
 */
package model

/** The XRay logging settings; unset values are null. */
data class Settings(
    private var notification: Boolean? = null,
    private var crashReporting: Boolean? = null,
    private var shortcut: Boolean? = null,
    private var reactNativeDebugLogging: Boolean? = null,
    private var adbLevel: LogLevelSetting? = null,
    private var memoryLevel: LogLevelSetting? = null,
    private var fileLevel: LogLevelSetting? = null,
    private var reactLevel: LogLevelSetting? = null,
    private var remoteUrl: String? = null,
    private var remoteToken: String? = null,
    private var ipTarget: String? = null
) {
    /**
     * Boolean? keeps three states: true, false and unset.
     */
    fun notificationEnabled() = notification
    fun setNotificationEnabled(enabled: Boolean?) { notification = enabled }

    fun crashReportingEnabled() = crashReporting
    fun setCrashReportingEnabled(enabled: Boolean?) { crashReporting = enabled }

    fun shortcutEnabled() = shortcut
    fun setShortcutEnabled(enabled: Boolean?) { shortcut = enabled }

    fun reactNativeDebugLoggingEnabled() = reactNativeDebugLogging
    fun setReactNativeDebugLoggingEnabled(enabled: Boolean?) { reactNativeDebugLogging = enabled }

    /**
     * The four log-level settings have two empty states: a null setting, and a setting whose level
     * is null.
     */
    fun adbLogLevel() = adbLevel
    fun setAdbLogLevel(level: LogLevelSetting?) { adbLevel = level }

    fun memoryLogLevel() = memoryLevel
    fun setMemoryLogLevel(level: LogLevelSetting?) { memoryLevel = level }

    fun fileLogLevel() = fileLevel
    fun setFileLogLevel(level: LogLevelSetting?) { fileLevel = level }

    fun reactLogLevel() = reactLevel
    fun setReactLogLevel(level: LogLevelSetting?) { reactLevel = level }

    fun remoteLogUrl() = remoteUrl
    fun setRemoteLogUrl(url: String?) { remoteUrl = url }

    fun setRemoteLogToken(token: String?) { remoteToken = token }

    fun remoteIpTarget() = ipTarget
    fun setRemoteIpTarget(target: String?) { ipTarget = target }
}
