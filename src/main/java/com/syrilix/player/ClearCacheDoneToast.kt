/*
 * Suspend function object that, when invoked, shows a short toast confirming the cache was
 * cleared, using the fragment's context.
 */
package com.syrilix.player

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class ClearCacheDoneToast(private val fragment: SettingsFragment) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(fragment.requireContext(), "清理缓存完成", Toast.LENGTH_SHORT).show()
    }
}
