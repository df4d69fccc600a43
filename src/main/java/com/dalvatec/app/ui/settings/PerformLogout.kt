/*
 * Exposes logout as a suspend function that hands the call to AuthRepository.
 */
package com.dalvatec.app.ui.settings

import com.dalvatec.app.data.repository.AuthRepository

suspend fun performLogout(authRepo: AuthRepository) {
    authRepo.logout()
}
