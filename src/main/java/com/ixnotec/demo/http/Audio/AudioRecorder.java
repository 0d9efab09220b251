/*
 * A thread that takes 16 kHz, 16-bit, mono PCM from the system microphone or from a file, passes
 * each block through an endpointer for voice-activity detection and, for the OPUS codec, encoding,
 * and hands each block with its VAD event to a listener. startListening stores the options, sets
 * the endpointer's nibble order, prepares an optional timeout timer and starts the thread; run()
 * chooses microphone or file by the options' source. Microphone audio is also written to a
 * timestamped .pcm file, which is deleted unless speech was confirmed. File audio is paced by
 * waiting one frame length per frame. stopListening, also called when the timer expires, clears
 * the shared recording flag that both loops test.
 */
package com.ixnotec.demo.http.Audio;

import com.ixnotec.demo.http.Endpointers.IEndpointer;
import com.ixnotec.demo.http.Endpointers.IVADResult;
import com.ixnotec.demo.http.Endpointers.VADResult;
import com.ixnotec.demo.http.util.FileLoader;
import com.ixnotec.demo.http.util.Log;
import com.ixnotec.demo.http.util.Timer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class AudioRecorder extends Thread
{
    /* Recorder codecs */
    public enum Codecs {
        PCM,
        OPUS,
        IMA_ADPCM
    }

    /**
     * Chooses in run() between capturing from the microphone line and replaying sourceFilePath.
     */
    public enum Source {
        microphone,
        file
    }

    /* Exposed external recorder options */
    public class Options {
        /**
         * With the OPUS default, both loops hand the listener the endpointer's encoded bytes
         * instead of the raw PCM.
         */
        public Codecs codec = Codecs.OPUS;
        public boolean useAdpcm = false;
        /**
         * startListening turns this into setHighNibbleFirst or setLowNibbleFirst on the
         * endpointer.
         */
        public boolean useHighNibbleFirst = true;
        public Source source = Source.microphone;
        /**
         * Read only when source is file, and must then name the audio to load.
         */
        public String sourceFilePath = null;
        /**
         * Directory for the microphone capture file; null means the current directory, and a
         * missing directory is created.
         */
        public String savedAudioPath = null;
        /**
         * Timeout in milliseconds; 0 or less means no timer is made.
         */
        public long mRecordingTimeout = 0;
    }

    /**
     * Integer codes compared with IVADResult.getResult(); only SPEECH_CONFIRMED is tested here, to
     * decide whether the capture file is kept.
     */
    public static class VADEvent {
        public static final int NO_EVENT = 0;
        public static final int SPEECH_DETECTED = 1;
        public static final int END_OF_SPEECH_DETECTED = 2;
        public static final int SPEECH_CONFIRMED = 3;
    }

    /**
     * 32000 bytes per second at this format, so one 640-byte read is 20 ms of audio.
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

    /**
     * In the microphone loop, and for OPUS in both loops, the same array is refilled on each pass,
     * so a listener that keeps the data must copy it.
     */
    public interface Listener {
        void onRecordingStarted();
        void onRecordingStopped(boolean timedOut);
        void onRecordingError(String errorMessage);
        void onRecord(byte[] buffer, int size, int vadEvent);
    }

    private static final String TAG = "TAG-AudioRecorder";

    private Options mRecorderOptions = new Options();
    private Listener mRecorderListener = null;

    /* Recording timer */
    private Timer mRecordingTimer = null;
    /**
     * Set when the timer expires and passed on to onRecordingStopped, so the listener can tell a
     * timeout from a normal stop.
     */
    private boolean mRecordingTimedOut = false;


    /* Audio Format */
    private final AudioFormat mAudioFormat = getFormat();

    /* Audio Recorder */
    private TargetDataLine mRecorder = null;

    /* Audio Data Line Info */
    private DataLine.Info info = new DataLine.Info(TargetDataLine.class, mAudioFormat);

    /* Audio Buffer */
    private static final int mAudioBufferSize = 640;    // TODO: Parameterize this
    /* Recording state */
    private volatile boolean mRecording = false;

    /**
     * The flag turns true only once run() begins, so just after startListening it may still read
     * false.
     */
    public boolean isRecording() {
        return mRecording;
    }

    /* Energy level */
    private double mEnergyLevel = 0.0;

    /* Endpointer */
    IEndpointer mEndpointer = null;

    /* VAD result */
    IVADResult mVADResult = null;

    /*
       Constructor

       @param codec - unused
       @param endpointer instance
       @param listener to receive callbacks
    */
    public AudioRecorder(Codecs codec, IEndpointer endpointer, Listener listener) throws Exception {
        // The codec argument is not used; the endpointer is required, because startListening and
        // both recording loops call it.
        if (listener == null) {
            Log.e(TAG, "ERROR: Null listener provided to AudioRecorder!");
            throw new Exception("ERROR: Null listener provided to AudioRecorder!");
        } else
           mRecorderListener = listener;

        Log.d(TAG, "AudioRecorder audio buffer size: " + mAudioBufferSize);

        mEndpointer = endpointer;
        mVADResult = new VADResult();
    }

    /* This defines the number of frames/buffers accumulated while no speech is detected. */
    public int getNumSamplesToBufferForLeadingSilence() {
        // Whole frames that fit in the endpointer's buffer: for example 6400 bytes over 640-byte
        // frames gives 10, and integer division drops any remainder.
        return mEndpointer.getMaxBufferSamples() / mEndpointer.getFrameBytes();
    }

    // RMS in db Ref 0 db
    private double getSNR(double RMS) {
        // Decibels relative to amplitude 1: an RMS of 1000 gives 60, and an RMS of 0 gives
        // negative infinity.
        double SNR = 20 * Math.log10(RMS);
        return SNR;
    }

    // Simple RMS (Ref 0) of the 16-bit little-endian samples read
    private double calculateSimpleRMS(byte[] buffer, int bufferSize) {
        double rms = 0.0;
        // Bytes are paired little-endian with the high byte keeping its sign, so 0x00,0x80 gives
        // -32768; a trailing odd byte is skipped.
        for(int i = 0; i + 1 < bufferSize; i += 2) {
            short sample = (short) ((buffer[i + 1] << 8) | (buffer[i] & 0xFF));
            rms += (sample * sample);
        }

        // A size of 0 or 1 divides 0.0 by 0 and yields NaN.
        rms = Math.sqrt(rms / (bufferSize / 2));

        return rms;
    }

    private void calculateEnergyLevel(byte[] audio, int size) {
        double rms = calculateSimpleRMS(audio, size);
        double snr = getSNR(rms);

        // RMS minus its own decibel value: an RMS of 1000 gives 1000 - 60 = 940, and all-zero
        // audio gives positive infinity.
        mEnergyLevel = rms - snr;
    }

    public double getEnergyLevel() {
        return mEnergyLevel;
    }

    public void run()
    {
        // Raised here, on the recording thread, so the loop chosen below starts with the flag set.
        mRecording = true;

        Log.d(TAG, "Source: " + mRecorderOptions.source);

        if (mRecorderOptions.source == Source.microphone) {
            recordFromMicrophone();
        } else {
            recordFromFile();
        }
    }

    private void recordFromMicrophone() {
        // Both arrays are allocated once and reused on every pass of the capture loop.
        byte[] buffer = new byte[mAudioBufferSize];
        byte[] opusEncodedBuffer = new byte[mAudioBufferSize];

        try {
            mRecorder = (TargetDataLine) AudioSystem.getLine(info);
            mRecorder.open(mAudioFormat);
            //TODO: add a timeout
        } catch (LineUnavailableException e) {
            Log.e(TAG, "AudioRecorder uanble to be initialized");
            e.printStackTrace();
            mRecording = false;

            mRecorderListener.onRecordingError("AudioRecord failed to properly initialize");
            return;
        }

        // Only logs line events such as open, start, stop and close.
        mRecorder.addLineListener(new LineListener() {
            @Override
            public void update(LineEvent event) {
                Log.d(TAG, "Line Event: " + event.toString());
            }
        });

        if (!mRecorder.isOpen()) {
            Log.e(TAG, "AudioRecorder is not properly initialized");
            mRecording = false;

            mRecorderListener.onRecordingError("AudioRecord is not properly initialized");
            return;
        } else {
            Log.d(TAG, "AudioRecorder is initialized");
        }

        //TODO: Add timer to bail out in case of issues
        mRecorder.start();
        Log.d(TAG, "AudioRecorder has started recording...");
        // The timer starts after the line is running, so the timeout measures capture time only.
        startRecordingTimer();
        mRecorderListener.onRecordingStarted();

        File dir;

        if (mRecorderOptions.savedAudioPath == null) {
            dir = new File(".");
        } else {
            dir = new File(mRecorderOptions.savedAudioPath);
        }

        // Seconds since the epoch name the file, so two recordings started in the same second
        // share a name, and FileOutputStream replaces the earlier contents.
        long unixTime = System.currentTimeMillis() / 1000L;

        try {
            File fout = new File(dir.getCanonicalPath() + File.separator + "audio-" + unixTime + ".pcm");
            // dir becomes the canonical parent, so mkdirs below creates savedAudioPath when it is
            // missing.
            dir = new File(fout.getParent());

            Log.d(TAG, "Writing to " + fout.getCanonicalPath());

            if (!fout.exists()) {
                dir.mkdirs();
                fout.createNewFile();
            }

            OutputStream FileOutput = new FileOutputStream(fout);
            boolean speechConfirmed = false;

            while (mRecording) {

                // TargetDataLine.read blocks until the buffer is full, but returns early once the
                // line is stopped, which is how stopListening frees this loop.
                int nRead = mRecorder.read(buffer, 0, buffer.length);
                Log.v(TAG, "Bytes Read: " + nRead);

                // A read of 0, as after a stop, skips all processing, and the loop then sees the
                // cleared flag.
                if (nRead > 0) {

                    //Write to pcm file
                    FileOutput.write(buffer, 0, nRead);
                    // Energy is taken from the raw PCM before the endpointer sees it.
                    calculateEnergyLevel(buffer, nRead);

                    //Process through endpointer & VAD
                    mEndpointer.processAudioByteArray(buffer, 0, nRead);
                    mVADResult = mEndpointer.getVADResult();

                    // Once confirmed, the flag stays true for the rest of the capture, however the
                    // VAD result changes later.
                    if (!speechConfirmed) {
                        if (mVADResult != null && mVADResult.getResult() == VADEvent.SPEECH_CONFIRMED) {
                            speechConfirmed = true;
            }
                    }

                    if(mRecorderOptions.codec == AudioRecorder.Codecs.OPUS) {
                        // The encoded length, not the PCM byte count, is reported as the size for
                        // OPUS.
                        int len = mEndpointer.getOpusEncodedBytes(opusEncodedBuffer, 0, opusEncodedBuffer.length);

                        Log.v(TAG, "Encoded length: " + len);
                        mRecorderListener.onRecord(opusEncodedBuffer, len, mVADResult.getResult());
                    } else {
                        mRecorderListener.onRecord(buffer, nRead, mVADResult.getResult());
                    }
                }
            }

            // The file and the line are closed only on a normal exit from the loop.
            FileOutput.close();
            mRecorder.close();

            // Keep the recording only if speech was confirmed
            if (!speechConfirmed) {
                fout.delete();
            }

        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            mRecording = false;
            mRecorder.close();
            mRecorderListener.onRecordingError(e.getMessage());
        }
    }

    /**
     * Replays a file at about the recording rate, so a listener sees the same pacing as with a
     * live microphone.
     */
    private void recordFromFile() {
        File file = new File(mRecorderOptions.sourceFilePath);

        Log.d(TAG, "Codec: " + mRecorderOptions.codec);

        // IMA_ADPCM maps to Codec.IMA_ADPCM_16K; otherwise 16 bits and 16000/1000 = 16 build
        // "PCM_16_16K", so OPUS source files are chopped as PCM.
        String _codec = (mRecorderOptions.codec == Codecs.IMA_ADPCM ?
                Codec.IMA_ADPCM_16K :
                "PCM_" + mAudioFormat.getSampleSizeInBits() + '_' + (int)(mAudioFormat.getSampleRate()/1000.0f)+'K');

        int audioDuration = 0;

        byte[] audio;
        try {
            // On a load failure the listener hears of it, and nothing is recorded.
            audio = FileLoader.load(file);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            mRecording = false;
            mRecorderListener.onRecordingError(e.getMessage());
            return;
        }

        // If this returns null, the frame loop is skipped and only an error is logged.
        AudioChopper chopper = AudioChopperFactory.getAudioChopper(_codec, audio);

        startRecordingTimer();
        mRecorderListener.onRecordingStarted();

        // The codec test holds for each of the three Codecs values, so only a null chopper leads
        // to the else branch.
        if (chopper != null &&
            (mRecorderOptions.codec.equals(Codecs.PCM) || mRecorderOptions.codec.equals(Codecs.IMA_ADPCM) || mRecorderOptions.codec == Codecs.OPUS)) {

            byte[] opusEncodedBuffer = new byte[mAudioBufferSize];

            // Ends when the frames run out or when stopListening or the timer clears the flag.
            while (chopper.hasMoreFrame() && mRecording) {
                byte[] buffer = chopper.getNextFrame();

                int nRead = buffer.length;

                Log.v(TAG, "Bytes Read: " + nRead);

                if (nRead > 0) {
                    //Get energy level
                    calculateEnergyLevel(buffer, nRead);

                    //Process through endpointer & VAD
                    mEndpointer.processAudioByteArray(buffer, 0, nRead);
                    //TODO: check return value (not necessary)
                    mVADResult = mEndpointer.getVADResult();

                    if(mRecorderOptions.codec == Codecs.OPUS) {
                        int len = mEndpointer.getOpusEncodedBytes(opusEncodedBuffer, 0, opusEncodedBuffer.length);

                        Log.v(TAG, "Encoded length: " + len);
                        mRecorderListener.onRecord(opusEncodedBuffer, len, mVADResult.getResult());
                    } else {
                        mRecorderListener.onRecord(buffer, nRead, mVADResult.getResult());
                    }

                    // Sleep for a chunk-period to mimic recording rate
                    int wait = chopper.getFrameLengthInMs();

                    synchronized (this) {
                        try {
                            this.wait(wait);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        audioDuration += wait;
                    }
                }
            }

            // The stop callback is sent here only when the frames ran out; if stopListening ended
            // the loop, it has already sent one.
            if (!chopper.hasMoreFrame() && mRecording) {
                mRecorderListener.onRecordingStopped(mRecordingTimedOut);
            }
        } else {
            Log.e(TAG, "chopper is null or invalid codec");
        }

        // Runs on every way out, including a null chopper, so the flag and timer are always
        // cleared.
        mRecording = false;
        cancelRecordingTimer();
    }

    /**
     * Exceptions from cancel are logged and swallowed, and the reference is dropped only on
     * success.
     */
    private void cancelRecordingTimer() {
        try {
            if (mRecordingTimer != null) {
                mRecordingTimer.cancel();
                mRecordingTimer = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void startRecordingTimer() {

        // A timer exists only when startListening saw a positive timeout.
        if (mRecordingTimer != null && mRecorderOptions.mRecordingTimeout > 0) {
            mRecordingTimer.start(mRecorderOptions.mRecordingTimeout,
                new Timer.Listener() {
                    public void onStarted(long timeoutInMs) {
                        Log.d(TAG, "Recording timer started!");
                    }
                    public void onCancelled(long timeElapsedInMs) {
                        Log.d(TAG, "Recording timer cancelled!");
                    }
                    public void onExpired(long timeElapsedInMs) {
                        Log.d(TAG, "Recording timer expired! " + (timeElapsedInMs / 1000.0f));
                        // Marked before stopListening so that onRecordingStopped reports true.
                        mRecordingTimedOut = true;
                        stopListening();
                    }
                });
        }
    }

    public void startListening() {
        startListening(null);
    }

    public void startListening(Options options) {
        // Null options mean the defaults: OPUS, microphone and no timeout.
        mRecorderOptions = (options == null ? new Options() : options);

        if (mRecorderOptions.useHighNibbleFirst) {
            mEndpointer.setHighNibbleFirst();
        } else {
            mEndpointer.setLowNibbleFirst();
        }

        mRecordingTimedOut = false;

        // The timer is created here but started by the recording loop once audio begins.
        if (mRecorderOptions.mRecordingTimeout > 0) {
            mRecordingTimer = new Timer();
        } else {
            mRecordingTimer = null;
        }
        // Thread.start may run only once, so each AudioRecorder records one session.
        start(); // run()
    }

    public void resetRecordingTimer(long timeoutInMs) {
        // 0 keeps the current timeout; resetRecordingTimer(5000) stores 5000 ms and resets the
        // timer with it.
        mRecorderOptions.mRecordingTimeout = (timeoutInMs == 0 ? mRecorderOptions.mRecordingTimeout : timeoutInMs);

        // Without a timer nothing is reset, though a new timeout is still stored in the options.
        if (mRecordingTimer != null) {
            mRecordingTimedOut = false;
            mRecordingTimer.cancel();

            if (timeoutInMs == 0) {
                mRecordingTimer.reset();
            } else {
                mRecordingTimer.reset(mRecorderOptions.mRecordingTimeout);
            }

        }
    }

    public void resetRecordingTimer() {
        resetRecordingTimer(0);
    }

    /**
     * The flag is cleared first so both loops stop; for the microphone, stopping the line also
     * frees a blocked read.
     */
    public void stopListening() {
        Log.d(TAG, "AudioRecorder is being stopped");
        mRecording = false;

        if (mRecorderOptions.source == Source.microphone) {

            // When the line is not running, the method returns before the stop callback and leaves
            // the timer in place.
            if (mRecorder == null || !mRecorder.isRunning()) {
                Log.v(TAG, "AudioRecorder cannot be stopped.");
                return;
            } else {
                mRecorder.stop();
            }
        }

        // For a file source the callback is sent here, and recordFromFile skips its own because
        // the flag is already false.
        mRecorderListener.onRecordingStopped(mRecordingTimedOut);

        if (mRecordingTimer != null) {
            mRecordingTimer.cancel();
        }
        // With the timer dropped, later resetRecordingTimer calls do nothing.
        mRecordingTimer = null;
    }
}
