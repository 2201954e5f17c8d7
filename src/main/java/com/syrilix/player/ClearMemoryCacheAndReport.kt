/*
 * Suspend function object that empties Glide's in-memory image cache, then shows a short toast
 * reporting the total size it was given, formatted by the fragment.
 */
package com.syrilix.player

import android.widget.Toast
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope

internal class ClearMemoryCacheAndReport(
    private val fragment: SettingsFragment,
    private val totalSize: Long
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Glide requires clearMemory on the main thread.
        Glide.get(fragment.requireContext()).clearMemory()
        val sizeStr = fragment.formatCacheSize(totalSize)
        Toast.makeText(fragment.requireContext(), "缓存已清理 ($sizeStr)", Toast.LENGTH_SHORT).show()
    }
}
