package model

import com.calletro.xray.core.LogLevel

/** A log output's level; no level means the output is off. */
data class LogLevelSetting(val level: LogLevel? = null)
