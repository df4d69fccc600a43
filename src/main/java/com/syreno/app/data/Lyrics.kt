package com.syreno.app.data

/** Текст песни: обычный и, если есть, построчно с временными метками. */
data class Lyrics(
    val plain: String,
    val synced: List<LyricLine>?
)

/**
 * Each tag on a line gives its own entry with that text; [01:02.5] is 62500 ms.
 */
private val lrcTag = Regex("\\[(\\d+):(\\d+(?:\\.\\d+)?)]")

/** Парсит синхронный LRC-текст (`[mm:ss.xx]строка`) в отсортированный список. */
fun parseLrc(lrc: String): List<LyricLine> {
    return lrc.lineSequence().flatMap { line ->
        val stamps = lrcTag.findAll(line).toList()
        val text = line.replace(lrcTag, "").trim()
        stamps.map { m ->
            val ms = m.groupValues[1].toLong() * 60_000 +
                (m.groupValues[2].toDouble() * 1000).toLong()
            LyricLine(ms, text)
        }
    }.sortedBy { it.timeMs }.toList()
}

/** Тянет текст с бэкенда; null при ошибке или пустом тексте. */
suspend fun loadLyrics(trackId: Int): Lyrics? = runCatching {
    val r = MusicApi.instance.lyrics(trackId)
    if (!r.success || r.plain.isNullOrBlank()) null
    else {
        // Under three timed lines, synced is dropped and only plain remains.
        val sync = r.synced?.let { parseLrc(it) }?.takeIf { it.size >= 3 }
        Lyrics(r.plain, sync)
    }
}.getOrNull()
