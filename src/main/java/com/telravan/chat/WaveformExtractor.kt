/*
 * Turns an audio file into a short array of bar heights between 0 and 1 for drawing a waveform.
 * extract first checks an in-memory cache keyed by path. On a miss it starts a thread that decodes
 * the first audio track and records one peak per decoded output buffer. Those peaks are bucketed
 * and normalised into the requested number of bars, then the result is cached and posted to the
 * main thread. A cached array stored at a different bar count is resampled by nearest index. A
 * decode that throws produces a flat placeholder, which is delivered but not cached.
 */
package com.telravan.chat

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException

/**
 * Extracts audio amplitude envelope from audio files for waveform visualization.
 * Decodes audio in background thread, downsamples to target bar count.
 */
object WaveformExtractor {

    /** Written by the decode threads and read on the main thread. */
    private val cache = java.util.concurrent.ConcurrentHashMap<String, FloatArray>()
    /**
     * Bound to the main looper so that callbacks from decode threads run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun getCached(path: String): FloatArray? = cache[path]

    /**
     * Extract `barCount` amplitude values (0f..1f) from the audio file.
     * Runs async; callback invoked on main thread.
     */
    fun extract(path: String, barCount: Int, callback: (FloatArray) -> Unit) {
        val cached = cache[path]
        if (cached != null) {
            // A cache hit calls back immediately on the caller's thread rather than posting. The
            // cache keeps the bar count of the first decode.
            if (cached.size == barCount) callback(cached)
            else callback(resample(cached, barCount))
            return
        }

        // Each miss starts its own thread, so two requests for one path made before the first
        // finishes will both decode.
        Thread {
            try {
                val result = decode(path, barCount)
                cache[path] = result
                handler.post { callback(result) }
            } catch (e: Exception) {
                Log.w("WaveformExtractor", "Decode failed: ${e.message}")
                // Fallback: flat waveform
                val fallback = FloatArray(barCount) { 0.3f }
                handler.post { callback(fallback) }
            }
        }.start()
    }

    @Throws(IOException::class)
    private fun decode(path: String, barCount: Int): FloatArray {
        val extractor = MediaExtractor()
        try { extractor.setDataSource(path) } catch (e: Exception) { extractor.release(); throw e }

        val trackIndex = (0 until extractor.trackCount).firstOrNull { i ->
            val format = extractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)
            mime?.startsWith("audio/") == true
        } ?: run {
            extractor.release()
            // This is returned rather than thrown, so a file with no audio track gets the flat
            // array cached.
            return FloatArray(barCount) { 0.3f }
        }

        extractor.selectTrack(trackIndex)
        val format = extractor.getTrackFormat(trackIndex)
        val mime = format.getString(MediaFormat.KEY_MIME)!!

        val decoder = try { MediaCodec.createDecoderByType(mime) } catch (e: Exception) { extractor.release(); throw e }
        try { decoder.configure(format, null, null, 0); decoder.start() } catch (e: Exception) {
            decoder.release(); extractor.release(); throw e
        }

        val samples = mutableListOf<Float>()
        val bufferInfo = MediaCodec.BufferInfo()
        var isEos = false

        try {
            while (true) {
                if (!isEos) {
                    // The 5000 µs timeouts keep the loop alternating between feeding input and
                    // draining output instead of blocking on either.
                    val inputIndex = decoder.dequeueInputBuffer(5000)
                    if (inputIndex >= 0) {
                        val inputBuffer = decoder.getInputBuffer(inputIndex)!!
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        if (sampleSize < 0) {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            isEos = true
                        } else {
                            decoder.queueInputBuffer(inputIndex, 0, sampleSize,
                                extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                val outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 5000)
                if (outputIndex >= 0) {
                    if (bufferInfo.size > 0) {
                        val outputBuffer = decoder.getOutputBuffer(outputIndex)
                        if (outputBuffer != null) {
                            // Read 16-bit PCM samples
                            val sampleCount = bufferInfo.size / 2
                            val shorts = ShortArray(sampleCount)
                            outputBuffer.asShortBuffer().get(shorts)

                            // Collect peak amplitude for this chunk
                            var peak = 0
                            for (s in shorts) {
                                // Widening to Int before negating keeps -32768 from wrapping back
                                // to a negative Short.
                                val abs = if (s < 0) -s.toInt() else s.toInt()
                                if (abs > peak) peak = abs
                            }
                            // One peak is recorded per output buffer, so resolution follows the
                            // decoder's buffer size rather than a fixed time step.
                            samples.add(peak.toFloat())
                        }
                    }
                    decoder.releaseOutputBuffer(outputIndex, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        break
                    }
                } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER && isEos) {
                    break
                }
            }
        } finally {
            decoder.stop()
            decoder.release()
            extractor.release()
        }

        return downsample(samples, barCount)
    }

    private fun downsample(amplitudes: List<Float>, barCount: Int): FloatArray {
        if (amplitudes.isEmpty()) return FloatArray(barCount) { 0.3f }

        val maxAmp = amplitudes.max()
        // Empty input gives 0.3 for every bar and all-silent input gives 0.1, so a silent file
        // looks different from one that produced no peaks.
        if (maxAmp <= 0f) return FloatArray(barCount) { 0.1f }

        val result = FloatArray(barCount)
        // Segments have fractional width. With 100 peaks and 40 bars the width is 2.5, so bar 1
        // covers indices 2 to 4. With 10 peaks and 40 bars, 30 segments are empty and get the 0.08
        // floor.
        val segSize = amplitudes.size.toFloat() / barCount

        for (i in 0 until barCount) {
            val start = (i * segSize).toInt()
            val end = minOf(((i + 1) * segSize).toInt(), amplitudes.size)
            var segPeak = 0f
            for (j in start until end) {
                if (amplitudes[j] > segPeak) segPeak = amplitudes[j]
            }
            // Heights are relative to the loudest chunk, with a floor of 0.08 so quiet bars stay
            // visible.
            result[i] = (segPeak / maxAmp).coerceIn(0.08f, 1f)
        }

        return result
    }

    private fun resample(data: FloatArray, newSize: Int): FloatArray {
        val result = FloatArray(newSize)
        val ratio = data.size.toFloat() / newSize
        for (i in 0 until newSize) {
            // Nearest-index pick: resampling 50 values to 20 bars gives a ratio of 2.5, so bar 3
            // takes data[7].
            val idx = (i * ratio).toInt().coerceIn(0, data.lastIndex)
            result[i] = data[idx]
        }
        return result
    }
}
