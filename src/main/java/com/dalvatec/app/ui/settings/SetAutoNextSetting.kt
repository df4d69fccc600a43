/*
 * Passes the auto-next toggle to the settings repository unchanged.
 */
package com.dalvatec.app.ui.settings

import com.dalvatec.app.data.repository.AppSettingsRepository

internal suspend fun setAutoNextSetting(repository: AppSettingsRepository, enabled: Boolean) = repository.setAutoNext(enabled)
