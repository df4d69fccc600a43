/*
 * Checks a remote JSON manifest for a higher version code, downloads the apk into the cache
 * directory while hashing it, validates the cached file, and hands it to the system installer.
 * Every step is published through one StateFlow. A single coroutine job runs at a time: check
 * refuses to start while that job is active, while startUpdate and dismiss cancel it. install is
 * reached from check (resuming after a permission grant), from startUpdate or directly from
 * callers. It writes one-shot SharedPreferences markers that check and consumeInstallStarted read
 * and erase after a process restart.
 */
package com.dalvatec.app.data.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.dalvatec.app.BuildConfig
import com.dalvatec.app.data.api.ApiClient
import com.dalvatec.app.util.AppError
import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.CacheControl
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.HttpException
import retrofit2.Response

/**
 * Самообновление: проверяет `version.json` на сервере, скачивает apk в cacheDir
 * (со сверкой SHA-256, если он указан в манифесте) и запускает установку.
 * На Android 10+ установка идёт через системный intent, до Android 10 — через
 * PackageInstaller-сессию.
 */
object UpdateManager {

    private const val VERSION_URL = "update/version.json"
    /**
     * 10 * 60,000 ms = 600,000 ms, ten minutes; both one-shot markers older than this are treated
     * as stale.
     */
    private const val RELAUNCH_WINDOW_MS = 10 * 60_000L

    /**
     * SupervisorJob keeps a failed launch from cancelling the scope, so later checks and downloads
     * can still start; the IO dispatcher is used because the calls below block on network and
     * disk.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The one in-flight check or download; check does nothing while it is active, while
     * startUpdate and dismiss cancel it.
     */
    private var job: Job? = null

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    /**
     * Collectors get a read-only view; only this object writes the state.
     */
    val state: StateFlow<UpdateState> = _state

    /** В памяти: версия, которую пользователь скрыл «Позже» в этой сессии процесса. */
    private var dismissedVersion = 0

    /**
     * One fixed path shared by download, validation and install, so at most one cached apk exists
     * at a time.
     */
    private fun apkFile(context: Context) = File(context.cacheDir, "update/dalvatec-update.apk")

    /**
     * Проверяет обновление на сервере. [manual]=true — показывает прогресс проверки
     * и говорит «последняя версия»; ошибки сети показываем только тут.
     * Запрос идёт мимо HTTP-кэша (FORCE_NETWORK).
     */
    fun check(context: Context, manual: Boolean = false) {
        // A repeated check during a running check or download is dropped, not queued, so it cannot
        // overwrite the Downloading progress.
        if (job?.isActive == true) return
        // The application context is kept instead of the caller's context, because the launched
        // job outlives any screen.
        val app = context.applicationContext
        job = scope.launch {
            if (manual) _state.value = UpdateState.Checking
            val result = runCatching {
                val request = Request.Builder()
                    .url("https://updates.example/$VERSION_URL")
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build()
                // execute blocks the IO thread; use closes the response even when httpError is
                // thrown.
                ApiClient.okHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw httpError(response.code)
                    // A missing body becomes an empty string, which Gson parses to null, so info
                    // ends up null and is handled like any other failure.
                    Gson().fromJson(response.body?.string().orEmpty(), UpdateInfo::class.java)
                }
            }
            val info = result.getOrNull()
            // Example: installed 41, manifest 42, cache holding a 41 apk gives false, and the
            // stale file is deleted below.
            val cacheValid = info != null
                    && info.versionCode > BuildConfig.VERSION_CODE
                    && cachedApkValid(app, info)
            // кэш не новее текущей версии или битый — не держим его на диске
            if (!cacheValid) apkFile(app).takeIf { it.exists() }?.delete()

            // Установка ждала разрешения, а процесс успел перезапуститься — продолжаем
            // установку из кэша.
            if (info != null
                && info.versionCode > BuildConfig.VERSION_CODE
                && consumePendingInstall(app, info)
                && apkFile(app).exists()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || app.packageManager.canRequestPackageInstalls())
            ) {
                // install checks the file and permission again and moves the state to Installing,
                // NeedPermission or Failed.
                install(app, info)
                return@launch
            }

            val httpError = result.exceptionOrNull() as? HttpException
            // Branch order matters: a 404 also leaves info null, so it must be tested before the
            // generic failure branch.
            _state.value = when {
                // version.json на сервере нет — обновлений нет
                httpError?.code() == 404 -> if (manual) UpdateState.UpToDate else UpdateState.Idle
                info == null -> if (manual) UpdateState.Failed(null, AppError.from(result.exceptionOrNull())) else UpdateState.Idle
                info.versionCode <= BuildConfig.VERSION_CODE -> {
                    if (manual) UpdateState.UpToDate else UpdateState.Idle
                }
                // A version hidden with "Later" is suppressed only for automatic checks; a manual
                // check or a mandatory update shows it anyway. dismissedVersion starts at 0 in
                // every process.
                !manual && !info.mandatory && info.versionCode == dismissedVersion ->
                    UpdateState.Idle
                else -> UpdateState.Available(info)
            }
        }
    }

    /** Закрыть необязательное / баннер ошибки. */
    fun dismiss() {
        val current = _state.value
        // Both Available and Failed may carry info; a Failed state produced by check has null
        // info, so dismiss then just returns to Idle.
        val info = (current as? UpdateState.Available)?.info
            ?: (current as? UpdateState.Failed)?.info
        // A mandatory update cannot be dismissed; the state is left unchanged.
        if (info != null && info.mandatory) return
        info?.let { dismissedVersion = it.versionCode }
        // Cancels a running check or download; startUpdate rethrows the cancellation without
        // writing state, so Idle set here stays.
        job?.cancel()
        _state.value = UpdateState.Idle
    }

    /** Запускает загрузку и, по готовности, установку. */
    fun startUpdate(context: Context, info: UpdateInfo) {
        val app = context.applicationContext
        // Unlike check, an explicit update replaces whatever job is running.
        job?.cancel()
        job = scope.launch {
            val file = apkFile(app)
            // apk уже скачан и цел — ставим сразу, сеть не нужна
            if (cachedApkValid(app, info)) {
                install(app, info)
                return@launch
            }
            // Progress is reset to zero before the request so the UI leaves Available right away.
            _state.value = UpdateState.Downloading(info, 0f)
            val result = runCatching {
                download(info, file) { fraction ->
                    _state.value = UpdateState.Downloading(info, fraction)
                }
            }
            result.exceptionOrNull()?.let {
                // отменённая загрузка (перезапуск, «Отмена») не трогает файл и состояние новой
                if (it is CancellationException) throw it
                file.delete() // сохранился бы кэш с неполной/подменённой загрузкой
                _state.value = UpdateState.Failed(
                    info,
                    error = AppError.from(it),
                    message = (it as? UpdateException)?.message,
                )
                return@launch
            }
            // скачанный apk должен быть этим же пакетом нужной версии
            if (!cachedApkValid(app, info)) {
                file.delete()
                _state.value = UpdateState.Failed(
                    info,
                    error = AppError.UNKNOWN,
                    message = "Файл обновления повреждён. Попробуйте ещё раз",
                )
                return@launch
            }
            install(app, info)
        }
    }

    /**
     * Only this exception's message reaches the UI as text; other errors are shown through their
     * AppError mapping with a null message.
     */
    private class UpdateException(msg: String) : Exception(msg)

    /** Запоминает в SharedPreferences время запуска установки. */
    private fun markInstallStarted(context: Context) {
        // запись синхронная (commit)
        context.getSharedPreferences("update", Context.MODE_PRIVATE)
            .edit()
            .putLong("install_started_at", System.currentTimeMillis())
            .commit()
    }

    /**
     * Была ли установка запущена менее [RELAUNCH_WINDOW_MS] назад. Маркер одноразовый:
     * читается и стирается.
     */
    fun consumeInstallStarted(context: Context): Boolean {
        // Example: a marker written three minutes ago returns true; a missing key reads as 0 and
        // returns false.
        val prefs = context.getSharedPreferences("update", Context.MODE_PRIVATE)
        val startedAt = prefs.getLong("install_started_at", 0L)
        // Removal uses apply, so the marker is cleared in memory at once and written to disk
        // asynchronously.
        prefs.edit().remove("install_started_at").apply()
        return startedAt > 0L && System.currentTimeMillis() - startedAt < RELAUNCH_WINDOW_MS
    }

    /** Запоминает версию, установка которой ждёт разрешения; маркер переживает смерть процесса. */
    private fun markPendingInstall(context: Context, info: UpdateInfo) {
        // commit writes synchronously, so the marker is on disk before the permission screen may
        // let the process die.
        context.getSharedPreferences("update", Context.MODE_PRIVATE)
            .edit()
            .putInt("pending_version", info.versionCode)
            .putLong("pending_at", System.currentTimeMillis())
            .commit()
    }

    /**
     * Example: pending 42 stored five minutes ago with manifest 42 returns true; with manifest 43
     * it returns false, and the marker is erased either way.
     */
    private fun consumePendingInstall(context: Context, info: UpdateInfo): Boolean {
        val prefs = context.getSharedPreferences("update", Context.MODE_PRIVATE)
        val version = prefs.getInt("pending_version", 0)
        val at = prefs.getLong("pending_at", 0L)
        // стираем в любом случае — маркер одноразовый
        prefs.edit().remove("pending_version").remove("pending_at").apply()
        return version == info.versionCode
            && System.currentTimeMillis() - at < RELAUNCH_WINDOW_MS
    }

    /** Кэш цел: пакет и версия совпадают, а при заданном SHA-256 совпадает и он. Не бросает. */
    private fun cachedApkValid(context: Context, info: UpdateInfo): Boolean {
        val file = apkFile(context)
        // An absent or empty file is rejected before PackageManager is asked to parse it.
        if (!file.exists() || file.length() <= 0L) return false
        return runCatching {
            val archive = context.packageManager
                .getPackageArchiveInfo(file.path, 0) ?: return@runCatching false
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // toInt keeps only the low 32 bits of the long version code so it can be compared
                // with the Int versionCode from the manifest.
                archive.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION") archive.versionCode
            }
            // Rejects an apk of another package or of any other version, even if its hash would
            // match.
            if (code != info.versionCode || archive.packageName != context.packageName) {
                return@runCatching false
            }
            // sha256 не задан — хватает проверки пакета и версии
            val expected = info.sha256
            if (expected.isNullOrBlank()) return@runCatching true
            // Hashes the file in 64 KiB chunks and compares lowercase hex against the manifest
            // value without regard to case.
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            digest.digest().joinToString("") { "%02x".format(it) }
                .equals(expected, ignoreCase = true)
        }.getOrDefault(false)
    }

    /** Запускает установку скачанного apk. Если разрешения ещё нет — просит его. */
    fun install(context: Context, info: UpdateInfo) {
        val app = context.applicationContext
        val file = apkFile(app)
        // When called while the file is gone, startUpdate cancels the current job and downloads
        // again.
        if (!file.exists()) {
            // apk нет в кэше — скачиваем заново
            startUpdate(app, info)
            return
        }

        // From API 26 the user must allow installs from this app; below that, no check is made
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !app.packageManager.canRequestPackageInstalls()) {
            // запоминаем: если юзер разрешит и процесс умрёт, следующий check() продолжит установку
            markPendingInstall(app, info)
            _state.value = UpdateState.NeedPermission(info)
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                // The authority is derived from the package name, so it must match a declared
                // FileProvider; if it does not, getUriForFile throws and onFailure sets Failed.
                val uri = FileProvider.getUriForFile(app, "${app.packageName}.updates", file)
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The marker is written before startActivity so that a restart caused by the
                // install can see it through consumeInstallStarted.
                markInstallStarted(app)
                _state.value = UpdateState.Installing(info)
                app.startActivity(intent)
            }.onFailure {
                _state.value = UpdateState.Failed(info, error = AppError.UNKNOWN, message = "Не удалось запустить установку")
            }
        } else {
            // До Android 10 ставим через PackageInstaller-сессию.
            runCatching {
                val installer = app.packageManager.packageInstaller
                // A full install bound to this app's own package name.
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(app.packageName)
                }
                val sessionId = installer.createSession(params)
                installer.openSession(sessionId).use { session ->
                    try {
                        // The declared length equals the file size; fsync flushes the written
                        // bytes before the session is committed.
                        session.openWrite("dalvatec.apk", 0, file.length()).use { out ->
                            file.inputStream().use { it.copyTo(out) }
                            session.fsync(out)
                        }
                        // результат сессии придёт в UpdateInstallReceiver
                        val flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) android.app.PendingIntent.FLAG_MUTABLE else 0)
                        // Using sessionId as the request code gives each session its own
                        // PendingIntent.
                        val broadcast = android.app.PendingIntent
                            .getBroadcast(
                                app, sessionId,
                                Intent(app, UpdateInstallReceiver::class.java),
                                flags,
                            )
                        markInstallStarted(app)
                        session.commit(broadcast.intentSender)
                    } catch (e: Exception) {
                        // несостоявшаяся сессия иначе осталась бы на устройстве вместе с apk
                        session.abandon()
                        throw e
                    }
                }
                // Installing is set only after a successful commit; any earlier exception is
                // rethrown after abandon and ends in Failed below.
                _state.value = UpdateState.Installing(info)
            }.onFailure {
                _state.value = UpdateState.Failed(info, error = AppError.UNKNOWN, message = "Не удалось запустить установку")
            }
        }
    }

    /** Вернулись из системного диалога установки. */
    fun onAppResumed() {
        val current = _state.value
        // On API 29+ no session callback arrives, so returning to the app turns Installing back
        // into the Available banner.
        if (current is UpdateState.Installing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Процесс жив — снова показываем баннер обновления.
            _state.value = UpdateState.Available(current.info)
        }
        // До Android 10 ждём результат сессии (onInstallResult).
    }

    /** Результат PackageInstaller.Session.commit (до Android 10). */
    internal fun onInstallResult(status: Int, message: String?) {
        val current = _state.value
        // Results that arrive when the state is not Installing, for example after dismiss, are
        // ignored.
        val info = (current as? UpdateState.Installing)?.info ?: return
        _state.value = when (status) {
            // On success the state returns to Idle.
            PackageInstaller.STATUS_SUCCESS -> UpdateState.Idle
            PackageInstaller.STATUS_FAILURE_CONFLICT,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
            -> UpdateState.Failed(info, error = AppError.UNKNOWN, message = "Обновление подписано другим ключом. Удалите приложение и установите новую версию вручную")
            PackageInstaller.STATUS_FAILURE_STORAGE -> UpdateState.Failed(info, error = AppError.UNKNOWN, message = "Недостаточно места на устройстве")
            // A cancelled install is not an error; the banner is offered again.
            PackageInstaller.STATUS_FAILURE_ABORTED -> UpdateState.Available(info) // пользователь отменил — вернём баннер
            else -> UpdateState.Failed(info, error = AppError.UNKNOWN, message = "Установка не удалась")
        }
    }

    // --- Загрузка -------------------------------------------------------------------

    private suspend fun download(
        info: UpdateInfo,
        file: File,
        onProgress: (Float) -> Unit,
    ) {
        // относительный путь apk считается от адреса сервера обновлений
        val url = if (info.apk.startsWith("http")) info.apk
        else "https://updates.example/" + info.apk.trimStart('/')
        // Creates the update subdirectory of cacheDir on first use.
        file.parentFile?.mkdirs()
        val request = Request.Builder()
            .url(url)
            .cacheControl(CacheControl.FORCE_NETWORK)
            .build()
        // The hash is computed while writing, so the file is not read a second time here.
        val digest = MessageDigest.getInstance("SHA-256")
        ApiClient.okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw httpError(response.code)
            val body = response.body ?: throw UpdateException("Пустой ответ сервера")
            // contentLength is -1 when the length is unknown; total becomes null and progress
            // stays at zero until the download ends.
            val total = body.contentLength().takeIf { it > 0 }
            var copied = 0L
            var lastPercent = -1
            body.byteStream().use { input ->
                file.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Checked before each read, so cancel stops the loop between chunks with a
                        // CancellationException.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        copied += read
                        if (total != null) {
                            // шлём UI раз в 1%, а не на каждый прочитанный блок
                            val percent = (copied * 100 / total).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                onProgress(percent / 100f)
                            }
                        }
                    }
                }
            }
            // сверяем байты с sha256 из манифеста, если он задан
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            val expected = info.sha256
            // A blank or absent hash skips the comparison; package and version are checked later
            // by cachedApkValid.
            if (!expected.isNullOrBlank() && !actual.equals(expected, ignoreCase = true)) {
                throw UpdateException("Файл обновления повреждён. Попробуйте ещё раз")
            }
        }
    }

    /** [HttpException] с пустым телом для неуспешного ответа с кодом [code]. */
    private fun httpError(code: Int): HttpException {
        // The body is empty with no media type; wrapping the code in HttpException lets check read
        // code() to detect 404.
        val body = "".toResponseBody(null)
        return HttpException(Response.error<ResponseBody>(code, body))
    }
}
