/*
 * Forwards the selected flag unchanged to the holder's applySelectedStyle call.
 */
package io.nekohasekai.sagernet.ui

internal suspend fun applySelectedStyleOnMain(holder: ConfigurationFragment.GroupFragment.ConfigurationHolder, selected: Boolean) {
    holder.applySelectedStyle(selected)
}
