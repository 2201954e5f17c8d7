/*
 * Stand-in for the system's media session service, which hands a media button sent through a
 * session's controller to that session. Robolectric keeps no link from a controller to its
 * session, so MediaButtonReceiver.handleIntent would reach nothing: MediaSessionStandIn remembers
 * each session by its token, and MediaControllerStandIn delivers the key event to it as the system
 * does (through the session's callback stub, on the session's handler). Registered for every test
 * run in robolectric.properties.
 */
package com.syrilix.player.stubs

import android.content.Intent
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Process
import android.view.KeyEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

private val sessions = HashMap<MediaSession.Token, MediaSession>()

@Implements(MediaSession::class)
class MediaSessionStandIn : ShadowMediaSession() {

    @RealObject
    private lateinit var session: MediaSession

    /** Every session hands out its token (MediaSessionCompat asks at construction). */
    @Implementation
    protected fun getSessionToken(): MediaSession.Token {
        val token = ReflectionHelpers.getField<MediaSession.Token>(session, "mSessionToken")
        sessions[token] = session
        return token
    }
}

@Implements(MediaController::class)
class MediaControllerStandIn : ShadowMediaController() {

    @RealObject
    private lateinit var controller: MediaController

    @Implementation
    protected fun dispatchMediaButtonEvent(keyEvent: KeyEvent): Boolean {
        val session = sessions[controller.sessionToken] ?: return false
        ReflectionHelpers.callInstanceMethod<Unit>(
            ReflectionHelpers.getField<Any>(session, "mCbStub"), "onMediaButtonFromController",
            ClassParameter.from(String::class.java, controller.packageName),
            ClassParameter.from(Int::class.javaPrimitiveType, Process.myPid()),
            ClassParameter.from(Int::class.javaPrimitiveType, Process.myUid()),
            ClassParameter.from(Intent::class.java, Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent))
        )
        return true
    }
}
