package br.com.calvizo.app

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/**
 * Plays the short offer cues on the media stream with the platform tone generator, so no sound
 * file is needed: two quick high beeps for a good (green) offer and one low chord for a poor (red)
 * one. One cue plays at a time; a new one replaces the one still sounding.
 */
object JinglePlayer {
    private const val GREEN_TONE = ToneGenerator.TONE_PROP_ACK
    private const val RED_TONE = ToneGenerator.TONE_PROP_NACK
    private const val CUE_MS = 500
    private val handler = Handler(Looper.getMainLooper())
    private var generator: ToneGenerator? = null
    private val release = Runnable { stop() }

    /**
     * volume is a percentage, 0 to 100, of the media stream's volume. Returns false when the tone
     * generator cannot be created or the tone does not start.
     */
    @Synchronized
    fun play(context: Context, green: Boolean, volume: Int): Boolean {
        stop()
        val tones = try { ToneGenerator(AudioManager.STREAM_MUSIC, volume.coerceIn(0, 100)) } catch (_: RuntimeException) { return false }
        if (!tones.startTone(if (green) GREEN_TONE else RED_TONE, CUE_MS)) {
            tones.release()
            return false
        }
        generator = tones
        // The generator is freed once the cue has ended.
        handler.postDelayed(release, CUE_MS + 100L)
        return true
    }

    /** Silences the cue still playing, if any, and frees its generator. */
    @Synchronized
    fun stop() {
        handler.removeCallbacks(release)
        val tones = generator ?: return
        generator = null
        tones.stopTone()
        tones.release()
    }
}
