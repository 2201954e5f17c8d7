package com.syrilix.player

import android.widget.Toast
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

internal class SettingsFragmentClearCacheClosure1x1(
    private val fragment: SettingsFragment,
    private val totalSize: AtomicReference<Long?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Glide.get(fragment.requireContext()).clearMemory()
        val sizeStr = fragment.formatCacheSize(totalSize.get() ?: 0L)
        Toast.makeText(fragment.requireContext(), "缓存已清理 ($sizeStr)", Toast.LENGTH_SHORT).show()
    }
}
