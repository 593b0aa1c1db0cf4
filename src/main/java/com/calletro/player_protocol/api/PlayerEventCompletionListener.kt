/*
 * Reports that handling has finished and whether an error occurred.
 */
package com.calletro.player_protocol.api

interface PlayerEventCompletionListener {
    fun onFinish(error: Boolean)
}
