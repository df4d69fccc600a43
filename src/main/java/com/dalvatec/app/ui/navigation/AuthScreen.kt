/*
 * Names the two authentication screens: login and registration.
 */
package com.dalvatec.app.ui.navigation

enum class AuthScreen { LOGIN, REGISTER }
