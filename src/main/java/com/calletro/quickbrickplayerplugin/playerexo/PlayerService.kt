package com.calletro.quickbrickplayerplugin.playerexo

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Keeps the app's process running while the now playing notification plays in the background. */
class PlayerService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_NOT_STICKY
}
