/*
 * Names three states for a cover: Loading, Ready and Missing.
 */
package com.syreno.app.ui

private enum class CoverState { Loading, Ready, Missing }
