/*
 * Wraps one MediaRecorder session for the page's JavaScript bridge. start() makes a temporary .m4a
 * in the app cache and begins AAC capture from the microphone, pause() and resume() act on the
 * live recorder, and stop() or cancel() end the session. The recorder and output fields hold the
 * session: a non-null recorder means recording, and finish() clears both before it stops the
 * platform recorder. The public methods are synchronized, so calls from different threads share
 * one session, and every call returns a status string instead of throwing.
 */
package com.example.shipyapp

import android.content.Context
import android.media.MediaRecorder
import android.util.Base64
import java.io.File

/**
 * Records voice messages for the page with MediaRecorder, to a file in the cache folder. Every
 * method answers the page with a plain message; stop() hands it the recording as a data URL.
 */
class ShipyNativeVoiceRecorder(context: Context) {

    private val cacheDir = context.applicationContext.cacheDir
    private var recorder: MediaRecorder? = null
    /**
     * Set only by a successful start() and cleared by finish(); stop() and cancel() decide whether
     * a session exists from this field, not from recorder.
     */
    private var output: File? = null

    @Synchronized
    fun isRecording(): Boolean = recorder != null

    @Synchronized
    fun start(): String {
        if (recorder != null) return "Already recording."
        // Declared outside the try so that the catch can delete a temp file that was already
        // created when a later setup step threw.
        var file: File? = null
        @Suppress("DEPRECATION")
        val mediaRecorder = MediaRecorder()
        return try {
            file = File.createTempFile("voice", ".m4a", cacheDir)
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
            recorder = mediaRecorder
            output = file
            "Recording started."
        } catch (e: Exception) {
            // The half-set-up recorder is released, and the fields are still null, so
            // isRecording() stays false and a later start() can try again.
            mediaRecorder.release()
            file?.delete()
            "Could not start recording: ${e.message}"
        }
    }

    fun pause(): String = control("pause", "paused") { it.pause() }

    fun resume(): String = control("resume", "resumed") { it.resume() }

    /** Ends the recording and returns it as a data:audio/mp4;base64 URL. */
    @Synchronized
    fun stop(): String {
        val file = output ?: return "Not recording."
        return try {
            finish()
            "data:audio/mp4;base64," + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        } catch (e: Exception) {
            "Could not stop recording: ${e.message}"
        } finally {
            // Runs whether or not the bytes were read into the data URL, so the temp file never
            // outlives the call.
            file.delete()
        }
    }

    /** Ends the recording and discards it. */
    @Synchronized
    fun cancel(): String {
        val file = output ?: return "Not recording."
        try {
            finish()
        } catch (_: Exception) {
            // Nothing usable was recorded; it is discarded either way.
        }
        file.delete()
        return "Recording cancelled."
    }

    @Synchronized
    private fun control(verb: String, done: String, action: (MediaRecorder) -> Unit): String {
        val mediaRecorder = recorder ?: return "Not recording."
        return try {
            action(mediaRecorder)
            "Recording $done."
        } catch (e: Exception) {
            "Could not $verb recording: ${e.message}"
        }
    }

    private fun finish() {
        val mediaRecorder = recorder ?: return
        // The fields are cleared before stop() is called, so a stop that throws still leaves the
        // object ready for a new start().
        recorder = null
        output = null
        try {
            mediaRecorder.stop()
        } finally {
            mediaRecorder.release()
        }
    }
}
