/*
 * A single settings row: its text, kind, switch state and click action.
 */
package com.syrilix.player

data class SettingItem(
    val title: String,
    val summary: String,
    val type: SettingType,
    val checked: Boolean = false,
    val onClick: () -> Unit = {}
)
