package com.ixbetia.wfiot.persenter

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.ixbetia.wfiot.utils.log.Logger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Plays one audio file or stream at a time with MediaPlayer, and lists the music on the device.
 */
class WFAudioPlayer private constructor() {

    /**
     * Player events: begin when playback starts after preparing, end on completion, seek when a
     * seek has completed.
     */
    interface WFAudioPlayerAdapter {
        fun begin()
        fun end()
        fun seek()
    }

    private var mPlayer: MediaPlayer? = null
    private var isPrepared = false

    /**
     * Releases the current player, then prepares url (an http(s) address, a file path or a
     * content:// uri) asynchronously and starts it once prepared. A null url only stops the
     * current player.
     */
    fun playWithFile(context: Context, url: String?, adapter: WFAudioPlayerAdapter) {
        release()
        if (url == null) {
            Logger.e(TAG, "播放地址为空")
            return
        }
        val player = MediaPlayer()
        mPlayer = player
        player.setOnPreparedListener {
            isPrepared = true
            it.start()
            adapter.begin()
        }
        player.setOnCompletionListener {
            adapter.end()
        }
        player.setOnSeekCompleteListener {
            adapter.seek()
        }
        player.setOnErrorListener { _, what, extra ->
            Logger.e(TAG, "播放错误 what=$what extra=$extra")
            false
        }
        try {
            player.setDataSource(context.applicationContext, Uri.parse(url))
            player.prepareAsync()
        } catch (e: Exception) {
            Logger.c(TAG, "无法播放:$url", e)
            release()
        }
    }

    /**
     * Starts or resumes the prepared player.
     */
    fun play() {
        val player = mPlayer ?: return
        if (isPrepared && !player.isPlaying) {
            player.start()
        }
    }

    fun pause() {
        val player = mPlayer ?: return
        if (isPrepared && player.isPlaying) {
            player.pause()
        }
    }

    /**
     * Moves to the given second; the adapter's seek() follows when done.
     */
    fun seekToTime(seconds: Int) {
        val player = mPlayer ?: return
        if (isPrepared) {
            player.seekTo(seconds * 1000)
        }
    }

    /**
     * The duration of the prepared audio in whole seconds, 0 before it is prepared.
     */
    fun getDuration(): Int {
        val player = mPlayer ?: return 0
        return if (isPrepared) player.duration / 1000 else 0
    }

    private fun release() {
        isPrepared = false
        mPlayer?.release()
        mPlayer = null
    }

    companion object {
        private const val TAG = "WFAudio"

        @Volatile
        private var sInstance: WFAudioPlayer? = null

        @JvmStatic
        fun getInstance(): WFAudioPlayer {
            if (sInstance == null) {
                synchronized(WFAudioPlayer::class.java) {
                    if (sInstance == null) {
                        sInstance = WFAudioPlayer()
                    }
                }
            }
            return sInstance!!
        }

        /**
         * The permission that reading the device's audio files needs.
         */
        private fun audioPermission(): String =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO
            else Manifest.permission.READ_EXTERNAL_STORAGE

        /**
         * 1 when the app may read the device's audio files, 0 otherwise.
         */
        @JvmStatic
        fun checkPlayAudioPermission(context: Context): Int {
            return if (PermissionManager.getInstance().checkPermission(arrayOf(audioPermission()))) 1 else 0
        }

        /**
         * The music on the device as [{title, artist, duration (seconds), url}], url being the
         * content:// uri that playWithFile accepts. Empty when it cannot be read.
         */
        @JvmStatic
        fun getPlayList(context: Context): JSONArray {
            val list = JSONArray()
            try {
                val projection = arrayOf(
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION
                )
                context.contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Audio.Media.IS_MUSIC + " != 0",
                    null,
                    MediaStore.Audio.Media.TITLE
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(0)
                        val item = JSONObject()
                        item.put("title", cursor.getString(1))
                        item.put("artist", cursor.getString(2))
                        item.put("duration", cursor.getLong(3) / 1000)
                        item.put("url", ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString())
                        list.put(item)
                    }
                }
            } catch (e: Exception) {
                Logger.c(TAG, "读取播放列表失败", e)
            }
            return list
        }
    }
}
