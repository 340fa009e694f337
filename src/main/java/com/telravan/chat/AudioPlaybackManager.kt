/*
 * Keeps one MediaPlayer per message id in a map, with optional update and completion callbacks
 * registered under the same id. play() pauses every other entry marked playing and fires its
 * completion callback, then either resumes a prepared player or builds and prepares a new one.
 * While an entry is playing, a main-looper loop calls its update callback every 80 ms. The
 * progress and position queries read the stored player and return 0 when the id is unknown or the
 * player isn't prepared. release() drops one entry with its callbacks, while releaseAll() empties
 * everything.
 */
package com.telravan.chat

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Singleton to manage audio playback across message bubbles.
 * Ensures only one audio plays at a time and syncs state between UI and player.
 */
object AudioPlaybackManager {
    /**
     * The playing and prepared checks read these flags instead of asking the MediaPlayer, so each
     * code path that changes the player also has to update them.
     */
    data class PlaybackState(
        val player: MediaPlayer,
        var isPlaying: Boolean = false,
        var isPrepared: Boolean = false,
        var filePath: String = ""
    )
    
    private val players = mutableMapOf<String, PlaybackState>()  // messageId -> PlaybackState
    /**
     * Bound to the main looper, so update ticks and posted completion callbacks run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val updateCallbacks = mutableMapOf<String, () -> Unit>()  // messageId -> update callback
    private val completeCallbacks = mutableMapOf<String, () -> Unit>()  // messageId -> complete callback
    
    /**
     * Each id holds at most one callback, so registering again replaces the earlier one.
     */
    fun registerUpdateCallback(messageId: String, callback: () -> Unit) {
        updateCallbacks[messageId] = callback
    }
    
    fun registerCompleteCallback(messageId: String, callback: () -> Unit) {
        completeCallbacks[messageId] = callback
    }
    
    fun unregisterCallbacks(messageId: String) {
        updateCallbacks.remove(messageId)
        completeCallbacks.remove(messageId)
    }
    
    fun isPlaying(messageId: String): Boolean {
        return players[messageId]?.isPlaying == true
    }
    
    fun isPrepared(messageId: String): Boolean {
        return players[messageId]?.isPrepared == true
    }
    
    /**
     * The result is position divided by duration; for example, 15000 ms into a 60000 ms clip gives
     * 0.25. An unknown id, an unprepared player, a failing call, or a duration of zero or less
     * yields 0, so the division never uses a zero duration.
     */
    fun getProgress(messageId: String): Float {
        val state = players[messageId] ?: return 0f
        if (!state.isPrepared) return 0f
        val duration = try { state.player.duration.toFloat() } catch (e: Exception) { 0f }
        if (duration <= 0f) return 0f
        val pos = try { state.player.currentPosition.toFloat() } catch (e: Exception) { 0f }
        return pos / duration
    }
    
    fun getCurrentPositionMs(messageId: String): Int {
        val state = players[messageId] ?: return 0
        if (!state.isPrepared) return 0
        return try { state.player.currentPosition } catch (e: Exception) { 0 }
    }
    
    fun getDurationMs(messageId: String): Int {
        val state = players[messageId] ?: return 0
        if (!state.isPrepared) return 0
        return try { state.player.duration } catch (e: Exception) { 0 }
    }
    
    /**
     * Starts playback for the given message, pausing any other playing audio first.
     */
    fun play(messageId: String, filePath: String) {
        // Pause any other player
        players.filter { it.value.isPlaying && it.key != messageId }.forEach { (msgId, s) ->
            try { s.player.pause() } catch (_: Exception) {}
            // The paused message's completion callback fires so its listener learns that playback
            // stopped, though its player stays prepared and can resume.
            s.isPlaying = false
            completeCallbacks[msgId]?.invoke()
        }
        
        val existing = players[messageId]
        // A prepared player resumes from its current position instead of reloading, and filePath
        // is ignored in this branch.
        if (existing != null && existing.isPrepared) {
            // Already have prepared player — just start it
            try {
                existing.player.start()
                existing.isPlaying = true
                startUpdates(messageId)
            } catch (_: Exception) {}
            return
        }
        
        // Create new player
        if (existing != null) {
            // An entry that exists but isn't prepared is released and removed before a fresh
            // player replaces it.
            try { existing.player.release() } catch (_: Exception) {}
            players.remove(messageId)
        }
        
        try {
            val player = MediaPlayer()
            // prepare() is synchronous and blocks the calling thread until the file is loaded. A
            // file that can't be loaded releases the player before the error is logged below.
            try { player.setDataSource(filePath); player.prepare() } catch (e: Exception) { player.release(); throw e }
            
            // The entry is stored only after prepare() succeeds, so a load failure leaves no entry
            // for this id.
            val state = PlaybackState(player, isPlaying = true, isPrepared = true, filePath = filePath)
            players[messageId] = state
            
            // Clearing isPlaying first also ends the update loop on its next tick, and the
            // callback is posted through the handler to run on the main thread.
            player.setOnCompletionListener {
                state.isPlaying = false
                handler.post { completeCallbacks[messageId]?.invoke() }
            }
            
            player.start()
            startUpdates(messageId)
        } catch (e: Exception) {
            // Every failure, including a rethrown load error, is only logged, so the caller gets
            // no signal.
            Log.e("AudioPM", "Play error: ${e.message}")
        }
    }
    
    fun pause(messageId: String) {
        val state = players[messageId] ?: return
        if (state.isPlaying) {
            try { state.player.pause() } catch (_: Exception) {}
            state.isPlaying = false
        }
    }
    
    fun release(messageId: String) {
        // Removing the entry also stops its update loop, because each tick returns once the id is
        // no longer found.
        players.remove(messageId)?.let { state ->
            try { state.player.release() } catch (_: Exception) {}
        }
        unregisterCallbacks(messageId)
    }
    
    fun releaseAll() {
        players.values.forEach { try { it.player.release() } catch (_: Exception) {} }
        // Ticks that are already posted end on their own once the map is empty.
        players.clear()
        updateCallbacks.clear()
        completeCallbacks.clear()
    }
    
    /**
     * Each tick re-posts itself after 80 ms only while the entry is playing, so a pause or
     * completion ends the loop while leaving the callbacks registered.
     */
    private fun startUpdates(messageId: String) {
        handler.post(object : Runnable {
            override fun run() {
                val state = players[messageId] ?: return
                if (state.isPlaying) {
                    updateCallbacks[messageId]?.invoke()
                    handler.postDelayed(this, 80)
                }
            }
        })
    }
    
    /**
     * This starts a new tick loop for an entry still marked playing and does nothing for an
     * unknown or paused id.
     */
    fun restartUpdates(messageId: String) {
        val state = players[messageId] ?: return
        if (state.isPlaying) {
            // Restart the continuous update loop
            startUpdates(messageId)
        }
    }
    
    /**
     * Only prepared players seek, errors are swallowed, and the playing state is left unchanged.
     */
    fun seekTo(messageId: String, positionMs: Int) {
        val state = players[messageId] ?: return
        if (state.isPrepared) {
            try { state.player.seekTo(positionMs) } catch (_: Exception) {}
        }
    }
}
