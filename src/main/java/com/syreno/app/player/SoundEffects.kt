/*
 * Wraps the equalizer and three extra audiofx effects on one audio session and copies the settings
 * held in Sound into them. Each effect is created on its own; one that fails to construct is
 * logged and stays null, and later calls skip it. The constructor first reports the equalizer's
 * real bands to Sound, then applies the current settings. Call release when the session ends.
 */
package com.syreno.app.player

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Virtualizer
import android.util.Log

/** Эквалайзер и добавочные audiofx-эффекты (бас/объём/громкость), привязанные к
 *  audio-сессии. */
class SoundEffects(sessionId: Int) {
    private val eq: Equalizer? = runCatching { Equalizer(0, sessionId) }
        .onFailure { Log.w(TAG, "effect unavailable", it) }.getOrNull()
    private val bass: BassBoost? = runCatching { BassBoost(0, sessionId) }
        .onFailure { Log.w(TAG, "effect unavailable", it) }.getOrNull()
    private val surround: Virtualizer? = runCatching { Virtualizer(0, sessionId) }
        .onFailure { Log.w(TAG, "effect unavailable", it) }.getOrNull()
    private val loud: LoudnessEnhancer? = runCatching { LoudnessEnhancer(sessionId) }
        .onFailure { Log.w(TAG, "effect unavailable", it) }.getOrNull()

    init {
        // реальные частоты/диапазон полос — отсюда список Sound.bands и потолок Sound.maxDb
        eq?.let { e ->
            val range = e.bandLevelRange                       // в мБ, напр. {-1500, 1500} = ±15дБ
            // getCenterFreq gives milliHertz, hence /1000. The range is in millibels and capped at
            // 1200: {-1500, 1500} gives min(1500, 1200)/100 = 12 dB. This runs before apply() so
            // that Sound.levels is resized to the band count.
            Sound.setBands(
                freqsHz = (0 until e.numberOfBands).map { e.getCenterFreq(it.toShort()) / 1000 },
                maxDb = minOf(-range[0], range[1].toInt().coerceAtMost(1200)) / 100f
            )
        }
        apply()
    }

    /** Перенести текущие настройки звука (из Sound) в audiofx-эффекты. */
    fun apply() {
        runCatching {
            eq?.let { e ->
                e.enabled = Sound.eqOn
                // Converts dB to millibels, so 3.5 dB becomes 350. Levels beyond the device's band
                // count are ignored.
                if (Sound.eqOn) Sound.levels.forEachIndexed { i, db -> if (i < e.numberOfBands) e.setBandLevel(i.toShort(), (db * 100).toInt().toShort()) }
            }
            // Strength 0..1 becomes 0..1000, and a value of 0 disables the effect.
            bass?.let { it.enabled = Sound.bass > 0f; if (it.strengthSupported) it.setStrength((Sound.bass * 1000).toInt().toShort()) }
            surround?.let { it.enabled = Sound.surround > 0f; if (it.strengthSupported) it.setStrength((Sound.surround * 1000).toInt().toShort()) }
            // Target gain is in millibels, so loudness 1 gives 1000 mB (+10 dB).
            loud?.let { it.enabled = Sound.loudness > 0f; it.setTargetGain((Sound.loudness * 1000).toInt()) }
        }.onFailure { Log.w(TAG, "apply failed", it) }
    }

    fun release() {
        // Each release is guarded separately, so one failure doesn't skip the rest.
        listOf(eq, bass, surround, loud).forEach { runCatching { it?.release() } }
    }

    private companion object { const val TAG = "SoundEffects" }
}
