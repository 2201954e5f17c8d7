/*
 * Keeps the app's user settings in one private SharedPreferences file and exposes each setting as
 * a typed property. Each getter reads the stored value fresh on every access, with a fixed default
 * when the key is absent, and each setter writes through apply(), so the write is queued in the
 * background and not confirmed. Nothing is cached in the object, so separate instances stay in
 * step. Equalizer band levels are stored as one comma-joined string and hidden song ids as a
 * string set; both are converted back on every read.
 */
package com.syrilix.player

import android.content.Context
import android.content.SharedPreferences

class AppPreferences(context: Context) {

    /**
     * Every instance opens the same file name, so a value written through one instance is seen by
     * the others.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("syrilix_prefs", Context.MODE_PRIVATE)

    // 背景特效
    var backgroundEffect: Boolean
        get() = prefs.getBoolean(KEY_BACKGROUND_EFFECT, true)
        set(value) = prefs.edit().putBoolean(KEY_BACKGROUND_EFFECT, value).apply()

    // 黑胶旋转模式
    var cdRotateMode: Boolean
        get() = prefs.getBoolean(KEY_CD_ROTATE_MODE, true)
        set(value) = prefs.edit().putBoolean(KEY_CD_ROTATE_MODE, value).apply()

    // 状态栏歌词
    var statusBarLyricEnabled: Boolean
        get() = prefs.getBoolean(KEY_STATUS_BAR_LYRIC_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_STATUS_BAR_LYRIC_ENABLED, value).apply()

    var statusBarLyricXOffset: Int
        get() = prefs.getInt(KEY_STATUS_BAR_LYRIC_X_OFFSET, 0)
        set(value) = prefs.edit().putInt(KEY_STATUS_BAR_LYRIC_X_OFFSET, value).apply()

    var statusBarLyricYOffset: Int
        get() = prefs.getInt(KEY_STATUS_BAR_LYRIC_Y_OFFSET, 0)
        set(value) = prefs.edit().putInt(KEY_STATUS_BAR_LYRIC_Y_OFFSET, value).apply()

    /**
     * Defaults to 14 when never set; no clamping is done here, so any Int a caller stores comes
     * back unchanged.
     */
    var statusBarLyricSize: Int
        get() = prefs.getInt(KEY_STATUS_BAR_LYRIC_SIZE, 14)
        set(value) = prefs.edit().putInt(KEY_STATUS_BAR_LYRIC_SIZE, value).apply()

    /**
     * Defaults to 255, the top of the 0–255 alpha range; no range is enforced on write.
     */
    var statusBarLyricAlpha: Int
        get() = prefs.getInt(KEY_STATUS_BAR_LYRIC_ALPHA, 255)
        set(value) = prefs.edit().putInt(KEY_STATUS_BAR_LYRIC_ALPHA, value).apply()

    /**
     * The literal 0xFFFFFFFF is a Long, because it does not fit in an Int; toInt() keeps the bit
     * pattern, giving -1, which is opaque white as an ARGB Int.
     */
    var statusBarLyricColor: Int
        get() = prefs.getInt(KEY_STATUS_BAR_LYRIC_COLOR, 0xFFFFFFFF.toInt())
        set(value) = prefs.edit().putInt(KEY_STATUS_BAR_LYRIC_COLOR, value).apply()

    // 默认播放器
    var defaultPlayer: Boolean
        get() = prefs.getBoolean(KEY_DEFAULT_PLAYER, false)
        set(value) = prefs.edit().putBoolean(KEY_DEFAULT_PLAYER, value).apply()

    // 车机模式
    var carMode: Boolean
        get() = prefs.getBoolean(KEY_CAR_MODE, false)
        set(value) = prefs.edit().putBoolean(KEY_CAR_MODE, value).apply()

    // 音频输出设备
    var audioOutputDeviceId: Int
        get() = prefs.getInt(KEY_AUDIO_OUTPUT_DEVICE_ID, -1)
        set(value) = prefs.edit().putInt(KEY_AUDIO_OUTPUT_DEVICE_ID, value).apply()

    // EQ 预设
    var eqPreset: Int
        get() = prefs.getInt(KEY_EQ_PRESET, -1)
        set(value) = prefs.edit().putInt(KEY_EQ_PRESET, value).apply()

    // EQ 各频段增益 (存储为逗号分隔的字符串)
    var eqBandLevels: List<Short>
        get() {
            // The elvis branch only covers a null result; with the empty-string default,
            // split(',') yields [""], which the blank filter then removes, so an unset key also
            // gives an empty list.
            val str = prefs.getString(KEY_EQ_BAND_LEVELS, "") ?: return emptyList()
            // For example, "3, -2,,x,40000" becomes [3, -2]: the blank piece is filtered out, and
            // "x" and the out-of-Short-range "40000" fail toShortOrNull and are dropped.
            return str.split(',').filter { it.isNotBlank() }.mapNotNull { it.trim().toShortOrNull() }
        }
        set(value) = prefs.edit().putString(KEY_EQ_BAND_LEVELS, value.joinToString(",")).apply()

    // 隐藏的歌曲ID集合 (存储为字符串集合)
    var hiddenSongIds: Set<Long>
        get() {
            // Entries that are not valid Longs are silently skipped, and the result is a new set
            // rather than the stored one.
            val strSet = prefs.getStringSet(KEY_HIDDEN_SONG_IDS, emptySet()) ?: return emptySet()
            return strSet.mapNotNull { it.toLongOrNull() }.toSet()
        }
        set(value) = prefs.edit().putStringSet(KEY_HIDDEN_SONG_IDS, value.map { it.toString() }.toSet()).apply()

    /**
     * These strings are the keys already on disk, so renaming one makes previously saved values
     * unreachable and the default is returned instead.
     */
    companion object {
        private const val KEY_BACKGROUND_EFFECT = "background_effect"
        private const val KEY_CD_ROTATE_MODE = "cd_rotate_mode"
        private const val KEY_STATUS_BAR_LYRIC_ENABLED = "status_bar_lyric_enabled"
        private const val KEY_STATUS_BAR_LYRIC_X_OFFSET = "status_bar_lyric_x_offset"
        private const val KEY_STATUS_BAR_LYRIC_Y_OFFSET = "status_bar_lyric_y_offset"
        private const val KEY_STATUS_BAR_LYRIC_SIZE = "status_bar_lyric_size"
        private const val KEY_STATUS_BAR_LYRIC_ALPHA = "status_bar_lyric_alpha"
        private const val KEY_STATUS_BAR_LYRIC_COLOR = "status_bar_lyric_color"
        private const val KEY_DEFAULT_PLAYER = "default_player"
        private const val KEY_CAR_MODE = "car_mode"
        private const val KEY_AUDIO_OUTPUT_DEVICE_ID = "audio_output_device_id"
        private const val KEY_EQ_PRESET = "eq_preset"
        private const val KEY_EQ_BAND_LEVELS = "eq_band_levels"
        private const val KEY_HIDDEN_SONG_IDS = "hidden_song_ids"
    }
}
