/*
 * The row kinds that decide which widget a setting row shows.
 */
package com.syrilix.player

enum class SettingType { SUBMENU, SWITCH, ACTION, VALUE }
