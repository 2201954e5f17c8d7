/*
 * Applies the app's theme to an activity. MusicActivity calls applyTheme before super.onCreate, so
 * the theme is in place before any view is inflated.
 */
package com.syrilix.player.theme

import android.app.Activity
import com.syrilix.player.R

class ThemeManager(private val activity: Activity) {

    fun applyTheme() {
        activity.setTheme(R.style.AppTheme)
    }
}
