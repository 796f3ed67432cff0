/*
 * Holds one SoundPool and the id of the loaded tone as shared state. play() calls preload() first,
 * so the first play both loads the tone and asks for playback.
 */
package com.example.shipyapp

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

/** The app's own new-message tone (res/raw/notification), loaded once and played on demand. */
object ShipyNotificationSound {

    private var soundPool: SoundPool? = null
    private var soundId = 0

    @Synchronized
    fun preload(context: Context) {
        // Only the first call builds the pool; later calls reuse the pool and its soundId.
        if (soundPool != null) return
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val pool = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attributes).build()
        soundId = pool.load(context.applicationContext, R.raw.notification, 1)
        soundPool = pool
    }

    @Synchronized
    fun play(context: Context) {
        preload(context)
        soundPool?.play(soundId, 1f, 1f, 1, 0, 1f)
    }
}
