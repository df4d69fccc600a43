/*
 * Keeps an offline mp3 cache that downloads one track at a time. enqueue marks a track Queued and
 * sends it into an unbounded channel, and a single coroutine started in init drains that channel
 * through download in order. The observable status map is the state shared between callers and
 * that worker. delete removes the key, and the worker checks for a missing key before starting,
 * after each chunk and before renaming, so a deleted track is not written back. Bytes are streamed
 * into <id>.part, which becomes <id>.mp3 only after the whole body is read.
 */
package com.syreno.app.data

import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Offline-кеш mp3: по одной загрузке за раз (через очередь).
 *
 * Файлы лежат в `filesDir/music/<id>.mp3`.
 */
class Downloads(context: Context) {
    private val dir = File(context.filesDir, "music").apply { mkdirs() }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * With UNLIMITED capacity, trySend in enqueue is not refused for lack of room.
     */
    private val queue = Channel<Track>(Channel.UNLIMITED)
    private val client = OkHttpClient.Builder()
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** trackId → [Status]. Отсутствие ключа = не скачано и не в очереди. */
    val status: SnapshotStateMap<Int, Status> = mutableStateMapOf()

    sealed interface Status {
        data object Queued : Status
        /** [progress] — 0f..1f, или < 0, когда сервер не назвал размер (Content-Length). */
        data class Loading(val progress: Float) : Status
        data object Done : Status
        data object Failed : Status
    }

    // при старте подхватываем уже скачанное (переживает перезапуск процесса)
    init {
        // Only names that parse as an int id with an mp3 extension count, so leftover .part files
        // are skipped.
        dir.listFiles()?.forEach { f ->
            if (f.extension == "mp3") f.nameWithoutExtension.toIntOrNull()?.let {
                status[it] = Status.Done
            }
        }
        // A single consumer loop keeps downloads strictly sequential in enqueue order.
        scope.launch { for (t in queue) download(t) }
    }

    /** Локальный файл если скачано, иначе null. */
    fun file(track: Track): File? {
        val f = fileOf(track.id)
        // Requires both Done and an existing file, so a file removed outside this class yields
        // null.
        return f.takeIf { status[track.id] == Status.Done && it.exists() }
    }

    fun enqueue(track: Track) {
        // A missing key or Failed falls through, so failed tracks can be retried, while repeats
        // are ignored.
        when (status[track.id]) {
            Status.Done, Status.Queued, is Status.Loading -> return
            else -> {}
        }
        status[track.id] = Status.Queued
        queue.trySend(track)
    }

    fun delete(track: Track) {
        status.remove(track.id)
        fileOf(track.id).delete()
    }

    private fun fileOf(id: Int) = File(dir, "$id.mp3")

    private fun download(track: Track) {
        if (status[track.id] != Status.Queued) return // успели отменить пока ждали в очереди
        val tmp = File(dir, "${track.id}.part")
        try {
            val req = Request.Builder().url(track.mp3).apply {
                System.getProperty("http.agent")?.let { header("User-Agent", it) }
            }.build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error("HTTP ${resp.code}")
                val body = resp.body ?: error("empty body")
                val total = body.contentLength() // -1, если сервер не отдал Content-Length
                var read = 0L
                var lastPct = -1
                // -1f marks an unknown size, matching the Loading contract.
                status[track.id] = Status.Loading(if (total > 0) 0f else -1f)
                body.byteStream().use { input ->
                    FileOutputStream(tmp).use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            // Returning here still runs finally, which removes the partial .part
                            // file.
                            if (status[track.id] == null) { // удалили во время загрузки
                                return
                            }
                            out.write(buf, 0, n)
                            read += n
                            if (total > 0) {
                                // Example: read 3,200,000 of 6,400,000 gives pct 50 and
                                // Loading(0.5f), with status rewritten only when the whole percent
                                // changes.
                                val pct = (read * 100 / total).toInt()
                                if (pct != lastPct) {
                                    lastPct = pct
                                    status[track.id] = Status.Loading(pct / 100f)
                                }
                            }
                        }
                    }
                }
            }
            if (status[track.id] == null) { // удалили ровно в момент/после финальной записи
                return
            }
            // Renaming after the streams close means <id>.mp3 is never a half-written file.
            tmp.renameTo(fileOf(track.id))
            status[track.id] = Status.Done
        } catch (e: Exception) {
            Log.w("Downloads", "download ${track.id} failed", e)
            // не затираем удаление, если оно пришло во время сбоя
            if (status[track.id] != null) status[track.id] = Status.Failed
        } finally {
            // After a successful rename the .part file is already gone, so this only cleans up
            // early returns and failures.
            tmp.delete()
        }
    }
}
