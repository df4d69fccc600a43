package com.syreno.app.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.math.ln

/** Настройки звука: эквалайзер с пресетами, бас, объём, громкость и скорость.
 *  Сохраняются в SharedPreferences "sound". */
object Sound {
    private var prefs: SharedPreferences? = null

    var eqOn by mutableStateOf(false); private set
    /** Активный пресет (индекс в [presets]) или -1 — произвольная настройка бегунками. */
    var preset by mutableIntStateOf(0); private set
    /** Уровни по полосам эквалайзера, дБ (-maxDb..+maxDb). */
    val levels: SnapshotStateList<Float> = mutableStateListOf()
    /** Бас (BassBoost), объём (Virtualizer), громкость (LoudnessEnhancer) — 0..1. */
    var bass by mutableFloatStateOf(0f); private set
    var surround by mutableFloatStateOf(0f); private set
    var loudness by mutableFloatStateOf(0f); private set
    var speed by mutableFloatStateOf(1f); private set

    /** Частоты полос эквалайзера, Гц — задаются снаружи (Equalizer.getCenterFreq);
     *  пустой список до первого setBands(). */
    var bands: List<Int> by mutableStateOf(emptyList()); private set
    /** Максимальный уровень полосы, дБ (из equalizer.getBandLevelRange, не больше 12). */
    var maxDb by mutableFloatStateOf(15f); private set

    fun init(context: Context) {
        // Repeat calls are ignored, so state loaded earlier is never overwritten. Unparseable
        // entries in "levels" are dropped, so the list can come back shorter than the band count.
        if (prefs != null) return
        val p = context.getSharedPreferences("sound", Context.MODE_PRIVATE)
        prefs = p
        eqOn = p.getBoolean("eq", false)
        preset = p.getInt("preset", 0)
        p.getString("levels", null)?.let { s -> levels.addAll(s.split(',').mapNotNull { it.toFloatOrNull() }) }
        bass = p.getFloat("bass", 0f)
        surround = p.getFloat("surround", 0f)
        loudness = p.getFloat("loudness", 0f)
        speed = p.getFloat("speed", 1f)
    }

    /** Вызывается SoundEffects после создания Equalizer — задаёт реальные частоты/диапазон. */
    fun setBands(freqsHz: List<Int>, maxDb: Float) {
        // Bands must be set before curve() runs below, because the curve is computed per entry of
        // bands.
        bands = freqsHz
        this.maxDb = maxDb
        // Saved levels survive only when their count matches the real band count. Otherwise they
        // are rebuilt from the preset, and preset -1 (custom) falls back to preset 0.
        if (levels.size != freqsHz.size) {
            levels.clear()
            levels.addAll(curve(presets.getOrElse(preset) { presets[0] }))
        }
    }

    fun setEq(on: Boolean) { eqOn = on; changed() }

    /** Включить пресет и заодно подцепить его кривую к текущим бегункам. */
    fun choosePreset(index: Int) {
        preset = index; eqOn = true
        levels.clear()
        levels.addAll(curve(presets[index]))
        changed()
    }

    /** Поменять один бегунок вручную — после этого это уже не "пресет", а своя настройка. */
    fun setLevel(band: Int, db: Float) {
        if (band !in levels.indices) return
        // The value is clamped to the current maxDb. Until setBands runs, that ceiling is 15.
        levels[band] = db.coerceIn(-maxDb, maxDb)
        preset = -1; eqOn = true; changed()
    }

    fun changeBass(v: Float) { bass = v.coerceIn(0f, 1f); changed() }
    fun changeSurround(v: Float) { surround = v.coerceIn(0f, 1f); changed() }
    fun changeLoudness(v: Float) { loudness = v.coerceIn(0f, 1f); changed() }
    fun changeSpeed(v: Float) { speed = v; changed() }

    /** Сброс всего к исходному. */
    fun reset() {
        eqOn = false; bass = 0f; surround = 0f; loudness = 0f; speed = 1f
        // choosePreset turns the equalizer on and saves, so it is switched off again and changed()
        // saves that final state.
        choosePreset(0); eqOn = false   // 0 = Обычный, эквалайзер остаётся выключенным
        changed()
    }

    // Слушатель изменений любого параметра.
    var onChange: (() -> Unit)? = null
    /**
     * Before init, prefs is null and nothing is persisted, but onChange still fires.
     */
    private fun changed() {
        prefs?.edit()
            ?.putBoolean("eq", eqOn)?.putInt("preset", preset)
            ?.putString("levels", levels.joinToString(","))
            ?.putFloat("bass", bass)?.putFloat("surround", surround)
            ?.putFloat("loudness", loudness)?.putFloat("speed", speed)
            ?.apply()
        onChange?.invoke()
    }

    /** Уровни кривой пресета на текущем наборе полос — линейная интерполяция между 5 точками
     *  по log(freq), в пределах диапазона эквалайзера. */
    private fun curve(p: SoundPreset): List<Float> {
        // The floor of 1 Hz keeps a 0 Hz band from giving ln(0) = -infinity.
        val log = { hz: Int -> ln(hz.toFloat().coerceAtLeast(1f)) }
        val freqLog = presetFreqs.map { ln(it) }
        return bands.map { f ->
            val lf = log(f)
            val v = when {
                lf <= freqLog.first() -> p.db.first()
                lf >= freqLog.last() -> p.db.last()
                else -> {
                    // lf lies strictly between the first and last anchor here, so hi is at least 1
                    // and lo is never negative.
                    val hi = freqLog.indexOfFirst { it > lf }
                    val lo = hi - 1
                    // Worked example: a 500 Hz band between 230 and 910 gives t =
                    // ln(500/230)/ln(910/230) ≈ 0.565. For "Рок" (3 → -1), that is about 0.74 dB.
                    val t = (lf - freqLog[lo]) / (freqLog[hi] - freqLog[lo])
                    p.db[lo] + (p.db[hi] - p.db[lo]) * t
                }
            }
            v.coerceIn(-maxDb, maxDb)
        }
    }

    val presets: List<SoundPreset> = listOf(
        SoundPreset("Обычный",     listOf(0f,  0f,  0f,  0f,  0f)),
        SoundPreset("Бас",         listOf(6f,  4f,  0f,  0f,  0f)),
        SoundPreset("Рок",         listOf(5f,  3f, -1f,  3f,  5f)),
        SoundPreset("Поп",         listOf(-1f, 2f,  4f,  2f, -1f)),
        SoundPreset("Хип-хоп",    listOf(5f,  3f,  0f,  1f,  3f)),
        SoundPreset("Электро",     listOf(5f,  1f,  0f,  2f,  5f)),
        SoundPreset("Джаз",        listOf(3f,  1f, -1f,  2f,  4f)),
        SoundPreset("Классика",   listOf(4f,  2f, -1f,  2f,  3f)),
        SoundPreset("Вокал",       listOf(-2f, 0f,  4f,  3f,  0f)),
        SoundPreset("Без басов",   listOf(-5f, -3f, 0f,  0f,  0f)),
    )
    /**
     * These are the anchor frequencies for curve(). Every preset must have exactly this many db
     * values.
     */
    private val presetFreqs = listOf(60f, 230f, 910f, 3600f, 14000f)
}
