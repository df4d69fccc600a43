/*
 * Passes the chosen quality string straight to the repository, without any validation.
 */
package com.dalvatec.app.ui.settings

import com.dalvatec.app.data.repository.AppSettingsRepository

internal suspend fun setDefaultQualitySetting(repository: AppSettingsRepository, quality: String) = repository.setDefaultQuality(quality)
