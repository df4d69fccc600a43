package com.dalvatec.app.data.update

import com.google.gson.annotations.SerializedName

/**
 * Манифест update/version.json. apk — абсолютный URL или путь от сервера обновлений; sha256 —
 * необязательная сверка; site — адрес для ручной загрузки без схемы.
 */
data class UpdateInfo(
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("version_name") val versionName: String = "",
    @SerializedName("apk") val apk: String = "",
    @SerializedName("sha256") val sha256: String? = null,
    @SerializedName("mandatory") val mandatory: Boolean = false,
    @SerializedName("notes") val notes: String? = null,
    @SerializedName("site") val site: String? = null,
) {
    val siteOrDefault: String get() = site?.takeIf { it.isNotBlank() } ?: "updates.example"
}
