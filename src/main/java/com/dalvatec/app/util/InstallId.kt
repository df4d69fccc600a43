package com.dalvatec.app.util

import android.content.Context
import android.os.Build
import java.util.UUID

/** Случайный id этой установки; создаётся при первом обращении и живёт до удаления приложения. */
@Synchronized
fun installId(context: Context): String {
    val prefs = context.applicationContext.getSharedPreferences("install", Context.MODE_PRIVATE)
    prefs.getString("install_id", null)?.let { return it }
    val id = UUID.randomUUID().toString()
    prefs.edit().putString("install_id", id).commit()
    return id
}

/** Устройство для отзывов: производитель, модель, версия Android и тип (ТВ/телефон). */
fun deviceDescription(context: Context): String =
    "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), " +
        if (isTv(context)) "TV" else "phone"
