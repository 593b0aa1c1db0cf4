// Stand-in for the Youbora analytics library's log (not served): levels, loggers, the level in force.
package com.npaw.youbora.lib6

import java.util.concurrent.CopyOnWriteArrayList

class YouboraLog {

    enum class Level { SILENT, ERROR, WARNING, NOTICE, DEBUG, VERBOSE }

    interface b_2 {
        fun logYouboraMessage(message: String, logLevel: Level)
    }

    companion object a {
        private var level = Level.ERROR
        private val loggers = CopyOnWriteArrayList<b_2>()

        /** Sets the level in force. */
        fun k(level: Level) {
            this.level = level
        }

        /** Adds a logger. */
        fun a(logger: b_2) {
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
