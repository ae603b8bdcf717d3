package com.ixbetia.wfiot.persenter

import android.Manifest
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.ixbetia.wfiot.utils.log.Logger
import kotlin.math.log10

/**
 * Measures the microphone level. While started, a thread reads 16-bit mono PCM from AudioRecord,
 * and every interval ms the level of the samples read in that time is reported on the main
 * looper: 10 * log10(mean square of the samples), so full-scale sound gives about 90 dB and
 * silence 0 dB.
 */
class WFVolumeManager private constructor() {

    interface WFVolumeAdapter {
        fun callback(db: Double)
    }

    private val mHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var mInterval: Int = DEFAULT_INTERVAL

    @Volatile
    private var mRecordThread: Thread? = null

    private val mLock = Any()
    private var mSumOfSquares = 0.0
    private var mSampleCount = 0L
    private var mReporter: Runnable? = null

    /**
     * Starts measuring; a measurement already running is stopped first. A null or non-positive
     * interval means DEFAULT_INTERVAL.
     */
    fun start(context: Context, interval: Int?, adapter: WFVolumeAdapter) {
        stop()
        mInterval = if (interval != null && interval > 0) interval else DEFAULT_INTERVAL
        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        val record: AudioRecord
        try {
            record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, maxOf(bufferSize, MIN_BUFFER_SIZE))
        } catch (e: Exception) {
            Logger.c(TAG, "无法打开麦克风", e)
            return
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            Logger.e(TAG, "无法打开麦克风")
            record.release()
            return
        }
        synchronized(mLock) {
            mSumOfSquares = 0.0
            mSampleCount = 0
        }
        val thread = Thread({ read(record) }, "WFVolume")
        mRecordThread = thread
        // Every interval ms the level of the samples read since the last report goes to the
        // adapter, on the main looper.
        val reporter = object : Runnable {
            override fun run() {
                if (mReporter !== this) {
                    return
                }
                val meanSquare: Double
                synchronized(mLock) {
                    meanSquare = if (mSampleCount > 0) mSumOfSquares / mSampleCount else 0.0
                    mSumOfSquares = 0.0
                    mSampleCount = 0
                }
                adapter.callback(10 * log10(maxOf(meanSquare, 1.0)))
                mHandler.postDelayed(this, mInterval.toLong())
            }
        }
        mReporter = reporter
        thread.start()
        mHandler.postDelayed(reporter, mInterval.toLong())
    }

    private fun read(record: AudioRecord) {
        val self = Thread.currentThread()
        // 10 ms of samples per read.
        val buffer = ShortArray(SAMPLE_RATE / 100)
        try {
            record.startRecording()
            while (mRecordThread === self) {
                val read = record.read(buffer, 0, buffer.size)
                if (read < 0) {
                    Logger.e(TAG, "读取麦克风失败:$read")
                    break
                }
                if (read == 0) {
                    Thread.sleep(10)
                }
                var sum = 0.0
                for (i in 0 until read) {
                    val sample = buffer[i].toDouble()
                    sum += sample * sample
                }
                synchronized(mLock) {
                    mSumOfSquares += sum
                    mSampleCount += read
                }
            }
        } catch (e: Exception) {
            Logger.c(TAG, "麦克风音量检测失败", e)
        } finally {
            try {
                record.stop()
            } catch (ignore: IllegalStateException) {
            }
            record.release()
        }
    }

    /**
     * Sets the report interval in ms; null or non-positive values are ignored.
     */
    fun setInterval(interval: Int?) {
        if (interval != null && interval > 0) {
            mInterval = interval
        }
    }

    /**
     * Stops measuring; no level is reported after this.
     */
    fun stop() {
        mRecordThread = null
        mReporter?.let { mHandler.removeCallbacks(it) }
        mReporter = null
    }

    /**
     * 1 when the app may record audio, 0 otherwise.
     */
    fun authStatus(): Int {
        return if (PermissionManager.getInstance().checkPermission(arrayOf(Manifest.permission.RECORD_AUDIO))) 1 else 0
    }

    companion object {
        private const val TAG = "WFVolume"
        const val DEFAULT_INTERVAL = 100
        private const val SAMPLE_RATE = 44100
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val MIN_BUFFER_SIZE = 4096

        @Volatile
        private var sInstance: WFVolumeManager? = null

        @JvmStatic
        fun getInstance(): WFVolumeManager {
            if (sInstance == null) {
                synchronized(WFVolumeManager::class.java) {
                    if (sInstance == null) {
                        sInstance = WFVolumeManager()
                    }
                }
            }
            return sInstance!!
        }
    }
}
