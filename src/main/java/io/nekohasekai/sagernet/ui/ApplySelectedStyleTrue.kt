/*
 * Applies the holder's selected style, always passing true as the flag.
 */
package io.nekohasekai.sagernet.ui

internal suspend fun applySelectedStyleTrue(holder: ConfigurationFragment.GroupFragment.ConfigurationHolder) {
    holder.applySelectedStyle(true)
}
