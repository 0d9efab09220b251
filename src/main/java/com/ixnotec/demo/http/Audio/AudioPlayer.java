/*
 * A thread that plays 16 kHz, 16-bit, mono, signed little-endian PCM on a system output line.
 * Callers start it with play() and then feed buffers with put(). run() takes each packet from a
 * bounded queue, writes it to the line in even-length pieces of at most 640 bytes, and reports
 * each piece to the listener. A packet marked final ends the loop; the line is then drained,
 * stopped and closed, and the listener is told playback stopped. stopPlayer only clears the loop
 * flag, so playback ends when the loop next tests it, after the next packet has been taken and
 * played.
 */
package com.ixnotec.demo.http.Audio;

import com.ixnotec.demo.http.util.Log;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer extends Thread {

    private static final String TAG = "TAG-AudioPlayer";

    /**
     * 16000 samples per second of 2 bytes each make 32000 bytes per second, so a 640-byte piece
     * holds 20 ms of sound.
     */
    protected static AudioFormat getFormat() {
        float sampleRate = 16000.0F;
        int sampleSizeInBits = 16;
        int channels = 1;
        boolean signed = true;
        boolean bigEndian = false;
        return new AudioFormat(sampleRate, sampleSizeInBits,
                channels, signed, bigEndian);
    }
    public interface Listener {
        void onPlayingStarted();
        void onPlayingStopped();
        void onPlayingError(String errorMessage);
        void onPlay(byte[] buffer, int size);
    }

    /**
     * Pairs a buffer with the end marker; the audio of a final packet is never written to the
     * line.
     */
    private class AudioPacket {
        byte audio[];
        boolean isFinal = false;

        public AudioPacket(byte[] audio, boolean isFinal) {
            this.audio = audio;
            this.isFinal = isFinal;
        }
    }

    /* Audio Queue */
    private volatile BlockingQueue<AudioPacket> queue = new ArrayBlockingQueue<AudioPacket>(500);

    /* Audio Format */
    private final AudioFormat mAudioFormat = getFormat();

    /* Audio Player */
    private SourceDataLine mPlayer = null;

    /* Audio Data Line Info */
    private DataLine.Info info = new DataLine.Info(SourceDataLine.class, mAudioFormat);

    /* Audio Player Listener */
    private Listener mListener = null;

    /* Audio Buffer */
    private byte[] mAudio;

    private boolean mContinuePlaying = true;        // TODO: Conver to atomic boolean

    /**
     * At this format 640 bytes are 320 samples, or 20 ms, per write call.
     */
    private static final int mAudioBufferSize = 640;    // TODO: Parameterize this


    /**
     * Null is rejected because run() calls the listener on every path without checking it.
     */
    public AudioPlayer(Listener listener) throws Exception {

        if (listener == null) {
            Log.d(TAG, "ERROR: Null listener provided to AudioPlayer!");
            throw new Exception("ERROR: Null listener provided to AudioPlayer!");
        } else {
            mListener = listener;
        }
    }

    public void run() {
        Log.d(TAG, "AudioPlayer thread started");

        try {
            // If the line cannot be had, mPlayer stays null or unopened, and the check below
            // reports the error to the listener and ends the thread.
            mPlayer = (SourceDataLine) AudioSystem.getLine(info);
            mPlayer.open(mAudioFormat);
        } catch (LineUnavailableException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }

        if (mPlayer == null || !mPlayer.isOpen()) {
            Log.e(TAG, "AudioPlayer is not properly initialized");
            mListener.onPlayingError("AudioPlayer is not properly initialized");

            return;
        } else {
            Log.v(TAG, "AudioPlayer is initialized");
        }

        mPlayer.start(); // start playing
        mListener.onPlayingStarted();

        // Each pass blocks on the queue until a packet arrives, so the flag is only re-tested
        // after a packet is handled.
        while (mContinuePlaying) {
            int chunkSize = 0;

            try {
                AudioPacket p = queue.take();
                mAudio = p.audio;

                // continue jumps straight to the loop test, which now fails, so nothing of this
                // packet is played.
                if (p.isFinal) {
                    mContinuePlaying = false;
                    continue;
                }

                // Seeding chunkSize with 640 lets the inner loop run at least once.
                chunkSize = mAudioBufferSize;
                int start = 0;
                int len = mAudio.length;

                while (chunkSize > 0) {
                    // Takes 640 bytes or whatever is left, so a 1500-byte buffer plays as 640, 640
                    // and 220; once nothing remains, chunkSize becomes 0 and the inner loop ends,
                    // and an empty buffer plays nothing.
                    chunkSize = (chunkSize > len - start ? len - start : mAudioBufferSize);
                    Log.d(TAG, "processing chunk: " + chunkSize);
                    // 16-bit samples: keep the chunk on an even byte count
                    chunkSize = ((chunkSize & 1) != 0 ? (chunkSize - 1) : chunkSize);

                    // With 1501 bytes the last piece is trimmed from 221 to 220, and the single
                    // byte left becomes a chunk of 0, so it is never played.
                    if (chunkSize > 0) {

                        Log.d(TAG, "Playing audio [" + chunkSize + ']');

                        // SourceDataLine.write blocks until the line has accepted all the bytes,
                        // which paces this loop to the playback rate.
                        mPlayer.write(mAudio, start, chunkSize);
                        start += chunkSize;
                        // The listener gets a fresh copy of the piece just written, so it may keep
                        // the array.
                        mListener.onPlay(Arrays.copyOfRange(mAudio, start - chunkSize, start), chunkSize);
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "No more audio to play");

        // drain waits for the written audio to finish playing before the line is stopped and
        // closed.
        mPlayer.drain();
        mPlayer.stop();
        mPlayer.close();
        mListener.onPlayingStopped();
    }

    /**
     * Thread.start may be called only once, so each AudioPlayer plays one stream.
     */
    public void play() {

        start(); // starts run()
    }

    public void stopPlayer() {
        Log.d(TAG, "stopPlayer called");

        // Before run() has opened and started the line, this call changes nothing.
        if (mPlayer != null && mPlayer.isRunning()) {
            Log.d(TAG, "mContinuePlaying being set to false");
            mContinuePlaying = false;
        }
    }

    public void put(byte buffer[], boolean isFinal) {
        Log.d(TAG, "Queueing audio");
        // ArrayBlockingQueue.add throws IllegalStateException when all 500 places are taken,
        // rather than waiting for space.
        queue.add(new AudioPacket(buffer, isFinal));
    }
}
