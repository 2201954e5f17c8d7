/*
 * Stand-in for what Android's system does around the app, for the start runner and the tests:
 * it registers the media store and the decoder stand-ins, makes bindService deliver a real
 * MusicService, launches MusicActivity, answers its permission request as the user would and runs
 * the paused main looper.
 */
package com.syrilix.player.stubs

import android.animation.ValueAnimator
import android.app.Activity
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.syrilix.player.MusicActivity
import com.syrilix.player.MusicService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object Host {

    /** The service the last launch bound the activity to. */
    lateinit var service: MusicService
        private set

    /**
     * Launches MusicActivity on the folder named by music.dir; its permission request, if it
     * makes one, is allowed when grant is true and denied otherwise.
     */
    fun launch(grant: Boolean = true): ActivityController<MusicActivity> {
        val app = RuntimeEnvironment.getApplication()
        // Animator duration scale off, as on a device with animations off: an endless animator
        // (the player's CD rotation) would otherwise keep idle() running frames forever.
        ReflectionHelpers.callStaticMethod<Unit>(ValueAnimator::class.java, "setDurationScale", ClassParameter.from(Float::class.javaPrimitiveType, 0f))
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStoreProvider.AUTHORITY)
        MediaDecoder.install(app)
        service = Robolectric.buildService(MusicService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MusicService::class.java),
            service.onBind(null)
        )
        val controller = Robolectric.buildActivity(MusicActivity::class.java).setup()
        idle()
        val activity = controller.get()
        shadowOf(activity).lastRequestedPermission?.let { request ->
            val permissions = request.requestedPermissions
            if (grant) shadowOf(app).grantPermissions(*permissions)
            val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        }
        idle()
        return controller
    }

    /** The rows list [id] shows once the window is laid out at width × height pixels. */
    fun rows(activity: Activity, id: Int, width: Int, height: Int): List<View> {
        val decor = activity.window.decorView
        decor.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        decor.layout(0, 0, width, height)
        val list = activity.findViewById<RecyclerView>(id)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Runs what the paused main looper has due. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
