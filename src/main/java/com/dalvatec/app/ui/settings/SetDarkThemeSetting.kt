/*
 * Dark theme is enabled only for id "dark"; every other id disables it.
 */
package com.dalvatec.app.ui.settings

import com.dalvatec.app.data.repository.AppSettingsRepository

internal suspend fun setDarkThemeSetting(repository: AppSettingsRepository, id: String) = repository.setDarkTheme(id == "dark")
