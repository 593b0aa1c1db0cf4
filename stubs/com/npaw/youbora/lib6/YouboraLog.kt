// Stand-in for the Youbora analytics library's log (not served): levels, loggers, the level in force.
package com.npaw.youbora.lib6

import java.util.concurrent.CopyOnWriteArrayList

class YouboraLog {

    enum class Level { SILENT, ERROR, WARNING, NOTICE, DEBUG, VERBOSE }

    interface YouboraLogger {
        fun logYouboraMessage(message: String, logLevel: Level)
    }

    companion object {
        private var level = Level.ERROR
        private val loggers = CopyOnWriteArrayList<YouboraLogger>()

        /** Sets the level in force. */
        fun setDebugLevel(level: Level) {
            this.level = level
        }

        /** Adds a logger. */
        fun addLogger(logger: YouboraLogger) {
            loggers.add(logger)
        }

        /** Hands the message to every logger when its level is at or above the level in force. */
        fun log(messageLevel: Level, message: String) {
            if (level != Level.SILENT && messageLevel <= level) {
                loggers.forEach { it.logYouboraMessage(message, messageLevel) }
            }
        }
    }
}
