package com.dalvatec.app.data.model

/** Настройки приложения; значения по умолчанию — как у свежей установки. */
data class AppSettings(
    val defaultQuality: String = "auto",
    val autoNext: Boolean = true,
    val autoSkipIntro: Boolean = false,
    val darkTheme: Boolean = true,
)
