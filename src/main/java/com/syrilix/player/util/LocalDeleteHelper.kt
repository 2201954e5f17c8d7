/*
 * Deletes songs from the device for a fragment. Each song's media store row is deleted through the
 * ContentResolver, which removes the file too. Where the platform first wants the user's consent
 * (RecoverableSecurityException, Android 10+), the songs still to delete wait while the system
 * asks, and are tried once more if the user allows it. onDeleted receives the songs actually
 * deleted, and is not called when there are none.
 */
package com.syrilix.player.util

import android.app.Activity
import android.app.RecoverableSecurityException
import android.net.Uri
import android.os.Build
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.syrilix.player.Song

class LocalDeleteHelper(
    private val fragment: Fragment,
    private val onDeleted: (List<Song>) -> Unit
) {

    /** Songs deleted before the consent request, reported together with the retried ones. */
    private var deletedBeforeConsent = listOf<Song>()
    private var awaitingConsent = listOf<Song>()

    /** Registered here, so the helper must be built before the fragment is created. */
    private val consentLauncher = fragment.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        val deleted = deletedBeforeConsent.toMutableList()
        if (result.resultCode == Activity.RESULT_OK) {
            deleted += deleteEach(awaitingConsent, askConsent = false)
        }
        deletedBeforeConsent = listOf()
        awaitingConsent = listOf()
        report(deleted)
    }

    fun requestDelete(song: Song) {
        requestDelete(listOf(song))
    }

    fun requestDelete(songs: List<Song>) {
        val deleted = deleteEach(songs, askConsent = true)
        // While the consent request is open, the result callback reports instead.
        if (awaitingConsent.isEmpty()) report(deleted)
    }

    /**
     * Returns the songs deleted. With askConsent, the first RecoverableSecurityException stops the
     * loop and launches the consent request for that song and the rest.
     */
    private fun deleteEach(songs: List<Song>, askConsent: Boolean): List<Song> {
        val resolver = fragment.requireContext().contentResolver
        val deleted = mutableListOf<Song>()
        for ((index, song) in songs.withIndex()) {
            try {
                if (resolver.delete(Uri.parse(song.dataPath), null, null) > 0) deleted.add(song)
            } catch (e: SecurityException) {
                if (askConsent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    e is RecoverableSecurityException
                ) {
                    deletedBeforeConsent = deleted
                    awaitingConsent = songs.subList(index, songs.size).toList()
                    consentLauncher.launch(
                        IntentSenderRequest.Builder(e.userAction.actionIntent.intentSender).build()
                    )
                    return deleted
                }
            } catch (e: Exception) {
                // Not deleted; the song stays in the library.
            }
        }
        return deleted
    }

    private fun report(deleted: List<Song>) {
        if (deleted.isNotEmpty()) onDeleted(deleted)
    }
}
