/*
 * Runs one speech recognition transaction over an HTTP interface client and reports progress to a
 * caller's Listener. recognize checks the options and starts a waiting thread, which starts a
 * RecognizerTask and blocks on a latch. The task starts the recorder when no NLU text is given,
 * then reuses the client's connection or opens a new one. Recorder callbacks track voice-activity
 * flags, send the query commands once speech is confirmed and the client is connected, and stream
 * audio after flushing the buffered leading packets. Client callbacks handle connection, query
 * responses and query end, and stopRecognizer nulls the client and releases the latch; these
 * threads and callbacks all share the instance fields.
 */
package com.ixnotec.demo.http.CloudServices;

import com.ixnotec.demo.http.Audio.AudioRecorder;
import com.ixnotec.demo.http.Configuration;
import com.ixnotec.demo.http.Endpointers.EndpointerFactory;
import com.ixnotec.demo.http.Endpointers.IEndpointer;
import com.ixnotec.demo.http.HttpInterfaceClient;
import com.ixnotec.demo.http.util.LatencyMonitor;
import com.ixnotec.demo.http.util.Log;
import com.ixnotec.demo.http.util.LogData;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.json.JSONObject;

/**
 * Each recognize call resets the per-transaction flags but keeps the HTTP client unless an earlier
 * stopRecognizer or server timeout has nulled it.
 */
public class Recognizer {

    /**
     * Passed to Listener.onEvent with a text payload; MESSAGE_RECEIVED carries both plain status
     * text and query responses as indented JSON strings.
     */
    public enum Events {
        CONNECTING, CONNECTED, DISCONNECTED, MESSAGE_RECEIVED, CLOSED, ERROR
    }

    /**
     * Reported through onStateChange: LISTENING when recording starts, PROCESSING after audio
     * termination is sent, and IDLE on query end, error or a stop without audio.
     */
    public enum State { IDLE, LISTENING, PROCESSING }

    private final static String TAG = "TAG-" + Recognizer.class.getSimpleName(); // Log TAG
    /**
     * Options from the latest recognize call; recognize rewrites their codec, so the caller's
     * object is changed too.
     */
    private Options mRecognizerOptions = null;
    private Listener mRecognizerListener = null;
    /**
     * Set to null by stopRecognizer and on a server timeout error; sendAudio and
     * onRecordingStopped treat null as not connected.
     */
    private HttpInterfaceClient mHttpInterfaceClient = null;
    private AudioRecorder mRecorder = null;
    private AudioRecorder.Options mRecorderOptions = null;
    /**
     * Set once the leading queues have been flushed, so the flush happens at most once per
     * transaction.
     */
    private boolean mAudioBufferSent = false;
    /**
     * Set by sendCommands so commands go out once; onRecordingStopped uses it to choose between
     * sending audio termination and just stopping.
     */
    private boolean mCommandsSent = false;
    private double mEnergyLevel = 0;
    /**
     * Set by a SPEECH_DETECTED event, or forced on the first buffer when endpointing is off; until
     * then every buffer goes to the leading silence queue.
     */
    private boolean mInitialSpeechDetected = false;
    /**
     * Set by a SPEECH_CONFIRMED event or forced like the flag above; until then buffers go to the
     * leading speech queue and no commands are sent.
     */
    private boolean mStartOfSpeechConfirmed = false;
    /**
     * Once set, sendAudio stops sending the current buffer; termination is left to
     * onRecordingStopped.
     */
    private boolean mEndOfSpeechDetected = false;
    /**
     * Ring buffer that drops its oldest packet when full; its capacity comes from the recorder in
     * startListening.
     */
    private CircularFifoQueue<Recognizer.AudioPacket> mLeadingSilenceCQ;
    private CircularFifoQueue<Recognizer.AudioPacket> mLeadingSpeechCQ;
    /**
     * When true, onDisconnected only releases the latch instead of reporting DISCONNECTED and
     * stopping.
     */
    private boolean mIgnoreDisconnectMessage = false;
    /**
     * Created per transaction by the waiting thread and null before that and after the wait ends;
     * counted down by stopRecognizer, onQueryEnd, a failed connect or an ignored disconnect, while
     * sendCommands sends nothing when it is null.
     */
    private CountDownLatch mCountDownLatch = null;
    /**
     * Named time markers for one transaction; reset when each waiting thread starts and read by
     * showLatencyMarkers.
     */
    private LatencyMonitor mLatencyMonitor = new LatencyMonitor();
    /**
     * Holds the session id taken from the latest query response, retry or error.
     */
    private LogData mLogData = new LogData();

    /**
     * Valid only after recognize has stored options; before that the options field is null and
     * this throws a NullPointerException.
     */
    public String getLanguage() {
        return mRecognizerOptions.language;
    }

    /**
     * Get the recognition type used on this recognition
     * @return the type of recognition
     */
    public String getTopic() {
        // sendQueryBegin sends this value as dictation_type only when no context tag is set.
        return mRecognizerOptions.recognitionType;
    }

    /**
     * Get context tag used on this recognition
     * @return the context tag used on this recognition
     */
    public String getContextTag() {
        // When non-null, this takes precedence over the recognition type in sendQueryBegin and
        // selects a different command name.
        return mRecognizerOptions.contextTag;
    }

    /**
     * Fixed values copied into the query JSON by sendQueryBegin; RecorderTimeout is the default
     * transaction timeout in milliseconds.
     */
    static class Defaults {
        public static String appName = "Nuance Java Sample HTTP App";
        public static String appVersion = "1.0";
        public static String carrier = "unknown";
        public static String network = "wifi";
        public static String locale = "USA";
        public static String organizationId = "Nuance";
        public static String audioSource = "SpeakerAndMicrophone";
        public static String language = "eng-USA"; // Default
        /**
         * Copied from Configuration.uid when the class is initialized and only logged by the
         * constructor.
         */
        public static final String DeviceId = Configuration.uid;
        public static int RecorderTimeout = 6000; // Default
    }

    /**
     * Options for Recognizer
     */
    public class Options {

        /**
         * Options is an inner, non-static class, so it is created through a Recognizer instance;
         * each field below is read by recognize, startListening or one of the send methods.
         */
        protected String language = Defaults.language;
        protected String recognitionType = null;
        protected String contextTag = null;
        protected String nluText = null;
        protected String wakeUpPhrase = null;
        /**
         * Adds intermediate_response_mode to the request info and changes which marker the
         * initial_response latency row is measured from.
         */
        protected boolean progressiveResults = true;
        /**
         * recognize recomputes this from encodeToOpus and useAdpcm, so a setCodec call before
         * recognize has no lasting effect; startListening may further lower OPUS to PCM.
         */
        protected AudioRecorder.Codecs codec = AudioRecorder.Codecs.OPUS;
        /**
         * Sent as deviceModel in the query JSON.
         */
        protected String deviceModel = System.getProperty("os.arch");
        protected boolean encodeToOpus = true;
        protected boolean useAdpcm = false;
        /**
         * When false, onRecord marks speech as both detected and confirmed on the first buffer, so
         * streaming starts without waiting for the endpointer.
         */
        protected boolean endpointingEnabled = true;
        protected boolean useHighNibbleFirst = true;
        /**
         * This field and the two paths below are copied into the recorder options in
         * startListening.
         */
        protected AudioRecorder.Source source = AudioRecorder.Source.microphone;
        protected String savedAudioPath = ".";  // Default
        protected String sourceFilePath = null; // Default
        /**
         * Milliseconds; sets the recording timeout, the timer reset after commands are sent, and
         * the leading speech queue capacity.
         */
        protected int trxnTimeout = Defaults.RecorderTimeout;

        public boolean isProgressiveResults() {
            return progressiveResults;
        }

        public void setProgressiveResults(boolean progressiveResults) {
            this.progressiveResults = progressiveResults;
        }

        public boolean isEncodeToOpus() {
            return encodeToOpus;
        }

        public void setEncodeToOpus(boolean encodeToOpus) {
            this.encodeToOpus = encodeToOpus;
        }

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            // Accepts only non-null codes of seven or more characters: "eng-USA" (7) is stored,
            // while "en" is rejected, logged, and the previous language is kept.
            if (language != null && language.length() >= 7) {
                this.language = language;
            }
            else {
                Log.e(TAG, "Invalid language code provided: " + (language == null ? "null" : language));
            }
        }

        public String getRecognitionType() {
            return recognitionType;
        }

        public void setRecognitionType(String recognitionType) {
            this.recognitionType = recognitionType;
        }

        public String getContextTag() {
            return contextTag;
        }

        public void setContextTag(String contextTag) {
            this.contextTag = contextTag;
        }

        public String getNluText() {
            return nluText;
        }

        public void setNluText(String nluText) {
            this.nluText = nluText;
        }

        public String getWakeUpPhrase() {
            return wakeUpPhrase;
        }

        public void setWakeUpPhrase(String wakeUpPhrase) {
            this.wakeUpPhrase = wakeUpPhrase;
        }

        public boolean isUseAdpcm() {
            return useAdpcm;
        }

        public void setUseAdpcm(boolean adpcm) {
            this.useAdpcm = adpcm;
        }

        public boolean isUseHighNibbleFirst() {
            return useHighNibbleFirst;
        }

        public void setUseHighNibbleFirst(boolean high) {
            this.useHighNibbleFirst = high;
        }

        public AudioRecorder.Source getSource() {
            return source;
        }

        public void setSource(AudioRecorder.Source source) {
            this.source = source;
        }

        public AudioRecorder.Codecs getCodec() {
            return codec;
        }

        /**
         * recognize overwrites this value, so it only sticks when set during a transaction, as
         * startListening does.
         */
        public void setCodec(AudioRecorder.Codecs codec) {
            this.codec = codec;
        }

        public String getSavedAudioPath() {
            return savedAudioPath;
        }

        public void setSavedAudioPath(String savedAudioPath) {
            this.savedAudioPath = savedAudioPath;
        }

        public String getSourceFilePath() {
            return sourceFilePath;
        }

        public void setSourceFilePath(String sourceFilePath) {
            this.sourceFilePath = sourceFilePath;
        }

        public boolean isEndpointingEnabled() {
            return endpointingEnabled;
        }

        public void setEndpointingEnabled(boolean enableEndpointing) {
            this.endpointingEnabled = enableEndpointing;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public void setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
        }

        public int getTrxnTimeout() {
            return trxnTimeout;
        }

        public void setTrxnTimeout(int txnTimeout) {
            this.trxnTimeout = txnTimeout;
        }
    }

    public interface Listener {
        void onStateChange(State newState);
        void onEvent(Events event, String data);
    }

    /**
     * Copies the first len bytes so later reuse of the caller's array cannot change queued audio;
     * len larger than the array makes arraycopy throw.
     */
    private class AudioPacket { // Inner Class
        private byte[] data;
        private int len = 0;

        public AudioPacket(byte[] data, int len) {
            this.data = new byte[len];
            System.arraycopy(data, 0, this.data, 0,len);
            this.len = len;
        }

        public byte[] getData() { return data; }
        public int getLen() { return len; }
    }

    /**
     * Only logs; the HTTP client is created lazily by recognize or connectToServer.
     */
    public Recognizer() {
        Log.d(TAG, "Device Id: " + Defaults.DeviceId);
    }

    /**
     * recognize
     *   This is the main entry point for beginning recognition, starts a RecognizerTask
     *
     * @return void
     * @throws Exception
     */
    public void recognize(final Options options, Listener listener) throws Exception {

        // Stored before validation, so a call that throws still replaces the previously stored
        // options.
        mRecognizerOptions = options;
        // Validation exceptions are thrown synchronously to the caller before any flag is reset or
        // thread started.
        if (listener == null) {
            Log.e(TAG, "ERROR: Null listener provided to Recognizer!");
            throw new Exception("ERROR: Null listener provided to Recognizer!");
        }
        if (options.getLanguage() == null || options.getLanguage().trim().isEmpty()) {
            Log.e(TAG, "ERROR: No language provided to Recognizer!");
            throw new Exception("ERROR: No language provided to Recognizer!");
        }
        // Either a context tag or a recognition type is enough; a string holding only whitespace
        // counts as missing.
        if ((options.getContextTag() == null || options.getContextTag().trim().isEmpty()) &&
            (options.getRecognitionType() == null || options.getRecognitionType().trim().isEmpty())) {
            Log.e(TAG, "ERROR: No dictation type or context tag provided to Recognizer!");
            throw new Exception("ERROR: No dictation type or context tag provided to Recognizer!");
        }
        // Only flags are reset here; the leading queues and recorder options are rebuilt in
        // startListening.
        mAudioBufferSent = false;
        mCommandsSent = false;
        mEnergyLevel = 0;
        mInitialSpeechDetected = false;
        mStartOfSpeechConfirmed = false;
        mEndOfSpeechDetected = false;
        mRecognizerListener = listener;
        // Reused when a previous transaction left it in place, in which case RecognizerTask skips
        // connecting.
        if (mHttpInterfaceClient == null) {
            mHttpInterfaceClient = new HttpInterfaceClient(mHttpInterfaceClientListener);
        }
        // encodeToOpus wins, then useAdpcm, else PCM: encodeToOpus false with useAdpcm true gives
        // IMA_ADPCM, and both false gives PCM.
        mRecognizerOptions.setCodec(options.isEncodeToOpus() ? AudioRecorder.Codecs.OPUS : options.isUseAdpcm() ? AudioRecorder.Codecs.IMA_ADPCM : AudioRecorder.Codecs.PCM);
        Log.i(TAG, "Endpointing Enabled: " + mRecognizerOptions.isEndpointingEnabled());
        // recognize returns right away; this thread owns the latch and waits for the transaction
        // to end.
        Thread t = new Thread() {
            @Override public void run() {

                // The latch is created before the task starts, so the task and the callbacks it
                // triggers find it set.
                mCountDownLatch = new CountDownLatch(1);
                mLatencyMonitor.reset();
                RecognizerTask task = new RecognizerTask();
                task.start();

                try {
                    // Blocks with no timeout until a countDown comes; an interrupt is logged and
                    // treated as completion.
                    mCountDownLatch.await();
                }
                catch (InterruptedException e) {
                    Log.d(TAG, e.getMessage());
                }

                // Clearing the latch marks the transaction as over, so later sendCommands calls
                // send nothing.
                mCountDownLatch = null;
                Log.d(TAG, "Recognition complete");
                mLatencyMonitor.stop();
            }
        };
        t.start();
    }

    /**
     * Starts the recorder before connecting, so recording begins while the connection is being
     * made.
     */
    private class RecognizerTask extends Thread {

        @Override
        public void run() {

            Log.d(TAG, "Starting recognition");
            mLatencyMonitor.setMarker("start");

            // if we are going to stream audio, start the mic
            if (mRecognizerOptions.getNluText() == null) {
                // Audio is captured only when no NLU text is given; with NLU text the query is
                // text-only.
                startListening();
            }

            // connect to server
            if (mHttpInterfaceClient != null && mHttpInterfaceClient.isConnected()) {
                // On a reused connection both markers are set together, so the connected row reads
                // close to zero.
                mLatencyMonitor.setMarker("connecting");
                mLatencyMonitor.setMarker("connected");
                // send commands here if no audio is/will be streamed
                if (mRecognizerOptions.getNluText() != null) {
                    // A reused connection fires no onConnected, so text-only commands must be sent
                    // here; in audio mode onRecord sends them once speech is confirmed.
                    sendCommands();
                }
            }
            else {
                // On success onConnected fires and sends commands in text mode.
                connectToServer();
            }
        }
    }

    /**
     * stopListening
     *   Called to tell the recognizer to stop capturing audio from the mic
     *
     * @return void
     */
    public void stopListening() {

        // Stopping the recorder leads to onRecordingStopped, which sends termination or stops the
        // recognizer.
        if (mRecorder != null && mRecorder.isRecording()) {
            mRecorder.stopListening();
        }
    }

    /**
     * cancelRecognition
     *   Called to tell the recognizer to cancel processing and disconnect immediately
     *
     * @return void
     */
    public void cancelRecognition() {
        // Releasing the latch first lets the waiting thread finish without waiting for a query
        // end.
        stopRecognizer();
        stopListening(); // the recognizer is stopped, so this only ends the capture
    }

    /**
     * getEnergyLevel
     *   this method returns the last microphone energy level
     *
     * @return double
     */
    public double getEnergyLevel() {
        // Updated on every recorded buffer and reset to 0 by recognize.
        return mEnergyLevel;
    }

    private String floatToFormattedString(float f) {
        // Gives three decimals with a minimum width of 2, so 1.5f becomes "1.500" and larger
        // values are not cut.
        return String.format("%2.3f", f);
    }

    /**
     * Builds a tab-separated table logged at info level; each row shows time since the start
     * marker and time since an earlier reference marker, with one layout for audio and one for
     * text-only queries.
     */
    private void showLatencyMarkers() {

        String latencyData = "\n";

        // Audio layout, rows t0 to t13, covering connection, recording, endpointing, streaming and
        // responses.
        if (mRecognizerOptions.getNluText() == null) {
            latencyData += "marker\t\t\t\t\tDuration Since T0\tDuration Since Last Marker\n";
            latencyData += "[t0] start\t\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "start")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "start")) + "sec" + "\n";
            latencyData += "[t1] connecting\t\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "connecting")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "connecting")) + "sec" + "\n";
            latencyData += "[t2] connected\t\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "connected")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("connecting", "connected")) + "sec" + "\n";
            latencyData += "[t3] audio_recording_begin\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "audio_recording_begin")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "audio_recording_begin")) + "sec (from t0)" + "\n";
            latencyData += "[t4] bos_speech_detected\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "bos_speech_detected")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("audio_recording_begin", "bos_speech_detected")) + "sec" + "\n";
            // With endpointing off, onRecord confirms speech without setting bos_speech_detected,
            // so rows t5 and t6 measure from audio_recording_begin instead.
            if (mRecognizerOptions.isEndpointingEnabled()) {
                latencyData += "[t5] audio_streaming_begin\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "audio_streaming_begin")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("bos_speech_detected", "audio_streaming_begin")) + "sec" + "\n";
            }
            else {
                latencyData += "[t5] audio_streaming_begin\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "audio_streaming_begin")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("audio_recording_begin", "audio_streaming_begin")) + "sec (from t3)" + "\n";
            }
            if (mRecognizerOptions.isEndpointingEnabled()) {
                latencyData += "[t6] transaction_begin\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "transaction_begin")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("bos_speech_detected", "transaction_begin")) + "sec (from t4)" + "\n";
            }
            else {
                latencyData += "[t6] transaction_begin\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "transaction_begin")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("audio_recording_begin", "transaction_begin")) + "sec (from t3)" + "\n";
            }
            latencyData += "[t7] eos_speech_detected\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "eos_speech_detected")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("bos_speech_detected", "eos_speech_detected")) + "sec (from t4)" + "\n";
            latencyData += "[t8] audio_recording_end\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "audio_recording_end")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("audio_recording_begin", "audio_recording_end")) + "sec (from t3)" + "\n";
            latencyData += "[t9] audio_streaming_end\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "audio_streaming_end")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("audio_recording_end", "audio_streaming_end")) + "sec" + "\n";
            // With progressive results, partial responses can arrive while audio is still
            // streaming, so the initial response is measured from streaming begin; otherwise from
            // streaming end.
            if (mRecognizerOptions.progressiveResults) {
                latencyData += "[t10] initial_response\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "initial_response")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("audio_streaming_begin", "initial_response")) + "sec (from t5)" + "\n";
            }
            else {
                latencyData += "[t10] initial_response\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "initial_response")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("audio_streaming_end", "initial_response")) + "sec (from t9)" + "\n";
            }
            latencyData += "[t11] final_response\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "final_response")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("audio_streaming_end", "final_response")) + "sec (from t9)" + "\n";
            latencyData += "[t12] transaction_end\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "transaction_end")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("transaction_begin", "transaction_end")) + "sec (from t6)" + "\n";
            latencyData += "[t13] stop\t\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "stop")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("transaction_end", "stop")) + "sec" + "\n";
        }
        else {
            // Text-only layout, rows t0 to t7, with no recording or streaming markers because no
            // audio is captured.
            latencyData += "marker\t\t\t\t\tDuration Since T0\tDuration Since Last Marker\n";
            latencyData += "[t0] start\t\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "start")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "start")) + "sec" + "\n";
            latencyData += "[t1] connecting\t\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "connecting")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "connecting")) + "sec" + "\n";
            latencyData += "[t2] connected\t\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "connected")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("connecting", "connected")) + "sec" + "\n";
            latencyData += "[t3] transaction_begin\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "transaction_begin")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("connected", "transaction_begin")) + "sec" + "\n";
            latencyData += "[t4] initial_response\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "initial_response")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("transaction_begin", "initial_response")) + "sec" + "\n";
            latencyData += "[t5] final_response\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "final_response")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("initial_response", "final_response")) + "sec" + "\n";
            latencyData += "[t6] transaction_end\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "transaction_end")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("transaction_begin", "transaction_end")) + "sec (from t3)" + "\n";
            latencyData += "[t7] stop\t\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "stop")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("transaction_end", "stop")) + "sec" + "\n";
        }

        Log.i(TAG, latencyData);
    }

    /**
     * Creates the client when needed and connects only if not yet connected; a failure releases
     * the latch so the waiting thread ends, and no ERROR event is sent to the listener from here.
     */
    private void connectToServer() {
        try {
            Log.i(TAG, "Creating HttpInterfaceClient...");
            if (mHttpInterfaceClient == null) {
                mHttpInterfaceClient = new HttpInterfaceClient(mHttpInterfaceClientListener);
            }
            Log.i(TAG, "HttpInterfaceClient connecting...");
            if (!mHttpInterfaceClient.isConnected()) {
                mHttpInterfaceClient.connect();
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
            if (mCountDownLatch != null) mCountDownLatch.countDown();
        }
    }

    private void startListening() {
        try {
            IEndpointer endpointer = EndpointerFactory.create(false);
            // If the endpointer cannot handle Opus, OPUS is lowered to PCM in the options, so the
            // recorder, the query codec label and the audio content type all agree.
            if (!endpointer.supportsOpus()) {
                if (mRecognizerOptions.getCodec() == AudioRecorder.Codecs.OPUS) {
                    mRecognizerOptions.setCodec(AudioRecorder.Codecs.PCM); // fall back to PCM
                }
            }
            mRecorder = new AudioRecorder(mRecognizerOptions.getCodec(), endpointer, mRecorderListener);
            mLeadingSilenceCQ = new CircularFifoQueue<Recognizer.AudioPacket>(mRecorder.getNumSamplesToBufferForLeadingSilence()); // buffer leading silence
            // Capacity is 50 times the whole seconds of the transaction timeout: 6000 ms gives 300
            // packets, 2500 ms gives 100. A timeout under 1000 ms gives 0, which CircularFifoQueue
            // rejects with an IllegalArgumentException, reported below as a recording error.
            mLeadingSpeechCQ = new CircularFifoQueue<Recognizer.AudioPacket>(50 * (mRecognizerOptions.getTrxnTimeout() / 1000)); // buffer leading speech, sized by the transaction timeout
            // Recorder options are built from the recognizer options after the codec fallback
            // above.
            mRecorderOptions = mRecorder.new Options();
            mRecorderOptions.codec = mRecognizerOptions.getCodec();
            mRecorderOptions.useAdpcm = mRecognizerOptions.useAdpcm;
            mRecorderOptions.useHighNibbleFirst = mRecognizerOptions.useHighNibbleFirst;
            mRecorderOptions.savedAudioPath = mRecognizerOptions.getSavedAudioPath();
            mRecorderOptions.sourceFilePath = mRecognizerOptions.getSourceFilePath();
            mRecorderOptions.source = mRecognizerOptions.getSource();
            // Adds 500 ms while a connection still has to be made: the 6000 ms default becomes a
            // 6500 ms recording timeout, or stays 6000 when the client is already connected.
            int additionalTimeForConnecting = (mHttpInterfaceClient != null && mHttpInterfaceClient.isConnected()) ? 0 : 500;
            mRecorderOptions.mRecordingTimeout = mRecognizerOptions.getTrxnTimeout() + additionalTimeForConnecting;
            Log.d(TAG, "Calling recorder start listening...");
            mRecorder.startListening(mRecorderOptions);
        }
        catch (Exception e) {
            e.printStackTrace();
            // String.valueOf turns a null exception message into the text "null" before it reaches
            // the listener.
            mRecorderListener.onRecordingError(String.valueOf(e.getMessage())); // stops the recognizer
        }
    }

    private void sendCommands() {
        // Set even when the latch is null, so commands are never retried for this transaction.
        mCommandsSent = true;
        if (mCountDownLatch != null) {
            // Headers, query begin and request info must go in this order; termination follows at
            // once only in text mode, since in audio mode it is sent when recording stops.
            mLatencyMonitor.setMarker("transaction_begin");
            sendHeaders();
            sendQueryBegin();
            sendRequestInfoParameter();
            if (mRecognizerOptions.nluText != null) {
                sendAudioTermination();
            }
        }
    }

    private void sendHeaders() {
        try {
            ArrayList<String> headers = new ArrayList<>();
            // Starts a chunked multipart POST; the boundary comes from the client so every later
            // part uses the same one.
            headers.add("POST /" + Configuration.PROXY_VERSION + "/ HTTP/1.1");
            headers.add("Host: " + Configuration.SERVER_HOST);
            headers.add("Connection: Keep-Alive");
            headers.add("Keep-Alive: timeout=100");
            // The user agent is the file name of the code source location, such as the jar or
            // classes directory name.
            headers.add("User-Agent: " + new File(Recognizer.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getName());
            headers.add("Transfer-Encoding: chunked");
            headers.add("Content-Type: multipart/form-data; boundary=" + mHttpInterfaceClient.getBoundary());
            Log.d(TAG, headers.toString());
            mHttpInterfaceClient.sendHeaders(headers);
        }
        catch (Exception e) {
            // Errors become ERROR events only; sendCommands still goes on to the next part.
            mRecognizerListener.onEvent(Events.ERROR, e.getMessage());
        }
    }

    private void sendQueryBegin() {
        try {
            // A new session id is made for every query.
            String unique_id = UUID.randomUUID().toString();
            String subscriber_id = Configuration.uid;
            // No context tag gives NMDP_ASR_CMD with dictation_type set to the recognition type; a
            // context tag gives NDSP_ASR_APP_CMD for audio or NDSP_APP_CMD when NLU text is set,
            // both with context_tag.
            String command = mRecognizerOptions.contextTag == null ? "NMDP_ASR_CMD" : (mRecognizerOptions.nluText == null ? "NDSP_ASR_APP_CMD" : "NDSP_APP_CMD");
            String paramName = mRecognizerOptions.contextTag == null ? "dictation_type" : "context_tag";
            String paramValue = mRecognizerOptions.contextTag == null ? mRecognizerOptions.recognitionType : mRecognizerOptions.contextTag;
            // The label follows the codec the audio is recorded with. The same label goes into both
            // inCodec and outCodec.
            String codec = mRecognizerOptions.getCodec() == AudioRecorder.Codecs.IMA_ADPCM ? "IMA_ADPCM_16K" : (mRecognizerOptions.getCodec() == AudioRecorder.Codecs.OPUS ? "OPUS_16K" : "PCM_16_16K");

            JSONObject json = new JSONObject();
            JSONObject cmdDict = new JSONObject();
            json.put("appId", Configuration.APP_ID);
            json.put("appKey", Configuration.APP_KEY);
            json.put("uId", Configuration.uid);
            json.put("inCodec", codec);
            json.put("outCodec", codec);
            json.put("cmdName", command);
            json.put("appName", Defaults.appName);
            json.put("appVersion", Defaults.appVersion);
            json.put("language", mRecognizerOptions.language);
            json.put("carrier", Defaults.carrier);
            json.put("deviceModel", mRecognizerOptions.deviceModel);
            cmdDict.put(paramName, paramValue);
            cmdDict.put("dictation_language", mRecognizerOptions.language);
            cmdDict.put("locale", Defaults.locale);
            cmdDict.put("application_name", Defaults.appName);
            cmdDict.put("organization_id", Defaults.organizationId);
            cmdDict.put("phone_OS", System.getProperty("os.name"));
            cmdDict.put("phone_network", Defaults.network);
            cmdDict.put("audio_source", Defaults.audioSource);
            cmdDict.put("location", "");
            cmdDict.put("application_session_id", unique_id);
            cmdDict.put("subscriber_id", subscriber_id);
            // Each transaction is sent as utterance 1 with application state "0".
            cmdDict.put("utterance_number", 1);
            cmdDict.put("ui_language", mRecognizerOptions.language);
            cmdDict.put("phone_submodel", System.getProperty("os.version"));
            cmdDict.put("application_state_id", "0");
            json.put("cmdDict", cmdDict);
            ArrayList<String> headers = new ArrayList<>();
            // Part headers naming the JSON part RequestData.
            headers.add("Content-Disposition: form-data; name=\"RequestData\"");
            headers.add("Content-Type: application/json; charset=utf-8");
            headers.add("Content-Transfer-Encoding: 8bit");
            Log.d(TAG, headers.toString());
            // keep the app key out of the log
            JSONObject loggedJson = new JSONObject(json.toString());
            loggedJson.put("appKey", "***");
            Log.d(TAG, loggedJson.toString(4));
            mHttpInterfaceClient.sendMessage(headers, json);
        }
        catch (Exception e) {
            mRecognizerListener.onEvent(Events.ERROR, e.getMessage());
        }
    }

    private void sendRequestInfoParameter() {
        try {
            JSONObject json = new JSONObject();
            // Audio mode asks for one n-best text result, adds partial results and a wake-up
            // phrase when set; text mode only wraps the NLU text under appserver_data.message.
            if (mRecognizerOptions.nluText == null) {
                json.put("nbest_text_results", 1);
                json.put("start", 0);
                json.put("end", 0);
                json.put("text", "");
                if (mRecognizerOptions.progressiveResults) { // default is on
                    json.put("intermediate_response_mode", "NoUtteranceDetectionWithPartialRecognition");
                }
                if (mRecognizerOptions.wakeUpPhrase != null) {
                    json.put("wake_up_phrase", mRecognizerOptions.wakeUpPhrase);
                }
            }
            else {
                JSONObject appDataDict = new JSONObject();
                appDataDict.put("message", mRecognizerOptions.nluText);
                json.put("appserver_data", appDataDict);
            }
            ArrayList<String> headers = new ArrayList<>();
            headers.add("Content-Disposition: form-data; name=\"DictParameter\";paramName=\"REQUEST_INFO\"");
            headers.add("Content-Type: application/json; charset=utf-8");
            headers.add("Content-Transfer-Encoding: 8bit");
            Log.d(TAG, headers.toString());
            Log.d(TAG, json.toString(4));
            mHttpInterfaceClient.sendMessage(headers, json);
        } catch (Exception e) {
            mRecognizerListener.onEvent(Events.ERROR, e.getMessage());
        }
    }

    private void sendAudio(byte[] audio) {
        if (!mInitialSpeechDetected) { // not returning early can attempt to send audio if endpointer finds end of speech before start of speech is confirmed
            // Kept in the ring buffer, so only the most recent silence packets, up to its
            // capacity, survive until streaming starts.
            mLeadingSilenceCQ.add(new AudioPacket(audio, audio.length));
            return;
        }
        // A buffer is held here whenever start of speech is unconfirmed, the client is null, or
        // the client is not connected. A client nulled by stopRecognizer therefore makes later
        // buffers queue instead of being sent. The client is read once, as another thread may
        // null it meanwhile.
        HttpInterfaceClient client = mHttpInterfaceClient;
        if (!mStartOfSpeechConfirmed || (client == null || !client.isConnected() && mStartOfSpeechConfirmed)) {
            // Like the silence queue, this drops its oldest packets once more arrive than its
            // capacity, 300 at the default timeout, before the client is ready.
            mLeadingSpeechCQ.add(new AudioPacket(audio, audio.length));
            return;
        }
        // PCM is the default label; OPUS and IMA_ADPCM replace it based on the recorder's codec.
        String contentType = "audio/x-wav;codec=pcm;bit=16;rate=16000";
        if (mRecorderOptions.codec == AudioRecorder.Codecs.OPUS) {
            contentType = "audio/opus;codec=opus;bit=16;rate=16000";
        }
        if (mRecorderOptions.codec == AudioRecorder.Codecs.IMA_ADPCM) {
            contentType = "audio/adpcm;codec=adpcm;bit=4;rate=16000";
        }
        ArrayList<String> headers = new ArrayList<>();
        headers.add("Content-Disposition: form-data; name=\"ConcludingAudioParameter\";paramName=\"AUDIO_INFO\"");
        headers.add("Content-Type: " + contentType);
        headers.add("Content-Transfer-Encoding: binary");
        // The first send after confirmation flushes silence, then leading speech, then the current
        // buffer, so the server gets audio from before speech started; the queues are not cleared,
        // the flag stops a second flush.
        if (!mAudioBufferSent && mStartOfSpeechConfirmed) {
            mLatencyMonitor.setMarker("audio_streaming_begin");
            for (Recognizer.AudioPacket p : mLeadingSilenceCQ) {
                client.sendMessage(headers, p.getData());
            }
            for (Recognizer.AudioPacket p : mLeadingSpeechCQ) {
                client.sendMessage(headers, p.getData());
            }
            mAudioBufferSent = true;
        }
        // After end of speech the current buffer is dropped; termination follows from
        // onRecordingStopped.
        if (!mEndOfSpeechDetected) {
            client.sendMessage(headers, audio);
        }
    }

    private void sendAudioTermination() {
        try {
            // Called by sendCommands in text mode and by onRecordingStopped in audio mode.
            mLatencyMonitor.setMarker("audio_streaming_end");
            mHttpInterfaceClient.sendMessage(); // last message
        }
        catch (Exception e) {
            mRecognizerListener.onEvent(Events.ERROR, e.getMessage());
        }
    }

    private void stopRecognizer() {
        // Nulling the client first makes sendAudio queue later buffers and onRecordingStopped skip
        // termination.
        mHttpInterfaceClient = null;
        try {
            if (mCountDownLatch != null) {
                Log.d(TAG, "Stopping Recognizer - releasing mCountDownLatch...");
                // Safe to repeat: counting down a latch already at zero has no effect, and several
                // paths call this method.
                mCountDownLatch.countDown();
            }
            else {
                Log.d(TAG, "Countdown latch is null, cannot release recognizer");
            }
        }
        catch (Exception e) {
            Log.e(TAG, "CountDownLatch Exception in stopRecognizer(): " + e.getMessage());
        }
    }

    // HttpInterfaceClient Listener
    private final HttpInterfaceClient.Listener mHttpInterfaceClientListener = new HttpInterfaceClient.Listener() {
        // The connecting marker is set here for new connections and in RecognizerTask for reused
        // ones.
        @Override
        public void onOpen() {
            mLatencyMonitor.setMarker("connecting");
            mRecognizerListener.onEvent(Events.CONNECTING, "Connecting to HTTP Interface");
        }

        @Override
        public void onConnected() {
            Log.d(TAG, "Connected");
            mLatencyMonitor.setMarker("connected");
            // In audio mode nothing is sent here; onRecord sends commands once start of speech is
            // confirmed.
            mRecognizerListener.onEvent(Events.CONNECTED, "Connected to HTTP Interface");
            // Send commands here if no audio is streamed
            if (mRecognizerOptions.getNluText() != null) {
                sendCommands();
            }
        }

        @Override
        public void onDisconnected() {
            // Unless told to ignore it, a disconnect is reported and the transaction is stopped.
            if (!mIgnoreDisconnectMessage) {
                mRecognizerListener.onEvent(Events.DISCONNECTED, "Disconnected from HTTP Interface");
                stopRecognizer();
            }
            else {
                mCountDownLatch.countDown(); // release the recognition thread
            }
        }

        @Override
        public void onMessage(ByteBuffer msg) {
            // The received bytes are not forwarded; the listener gets only the fixed text.
            mRecognizerListener.onEvent(Events.MESSAGE_RECEIVED, "audio received"); // byte buffer
        }

        @Override
        public void onClose() {
            mRecognizerListener.onEvent(Events.CLOSED, "HTTP Interface Connection closed");
        }

        @Override
        public void onError(String error) {
            Log.e(TAG, "HTTP Interface error: " + error);
            // The timeout match is a case-insensitive substring test; the general path below then
            // runs as well.
            if (error.toLowerCase().contains("server timedout")) { // special case - immediately notify and stop
                mHttpInterfaceClient = null;
                mRecognizerListener.onEvent(Events.DISCONNECTED, "Disconnected from HTTP Interface");
                stopRecognizer();
            }
            // Any error stops capture and the transaction, then reports ERROR and IDLE.
            stopListening();
            stopRecognizer();
            mRecognizerListener.onEvent(Events.ERROR, error);
            mRecognizerListener.onStateChange(State.IDLE);
        }

        @Override
        public void onQueryResponse(JSONObject msg) {
            try {
                // getMarker returns -1 when unset, so only the first response of any kind sets
                // initial_response.
                if (mLatencyMonitor.getMarker("initial_response") == -1) {
                    mLatencyMonitor.setMarker("initial_response");
                }
                // A missing session id makes getString throw; the exception is printed and the
                // listener gets nothing for this message.
                mLogData.sessionId = msg.getString("NMAS_PRFX_SESSION_ID");
                Log.d(TAG, "Query Response [session id = " + msg.getString("NMAS_PRFX_SESSION_ID") + "]");
                // The added message field tells the listener which kind of reply this is; retries
                // and errors get their own values.
                msg.put("message", "query_response");
                Log.d(TAG, "Received QueryResponse: " + msg.toString(4));
                mRecognizerListener.onEvent(Events.MESSAGE_RECEIVED, msg.toString(4));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onQueryRetry(JSONObject msg) {
            try {
                if (mLatencyMonitor.getMarker("initial_response") == -1) {
                    mLatencyMonitor.setMarker("initial_response");
                }
                mLogData.sessionId = msg.getString("NMAS_PRFX_SESSION_ID");
                Log.d(TAG, "Query Retry [session id = " + msg.getString("NMAS_PRFX_SESSION_ID") + "]");
                Log.d(TAG, "Query Error: " + msg.getString("reason"));
                // A retry stops capture so no more audio is streamed for this query.
                stopListening();
                Log.d(TAG, "Received QueryRetry: " + msg.toString(4));
                msg.put("message", "query_retry");
                mRecognizerListener.onEvent(Events.MESSAGE_RECEIVED, msg.toString(4));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onQueryError(JSONObject msg) {
            try {
                if (mLatencyMonitor.getMarker("initial_response") == -1) {
                    mLatencyMonitor.setMarker("initial_response");
                }
                mLogData.sessionId = msg.getString("NMAS_PRFX_SESSION_ID");
                Log.d(TAG, "Query Error [session id = " + msg.getString("NMAS_PRFX_SESSION_ID") + "]");
                // The error text is read from the Description field, while retries use reason.
                Log.d(TAG, "Query Error: " + msg.getString("Description"));
                stopListening();
                Log.d(TAG, "Received QueryError: " + msg.toString(4));
                msg.put("message", "query_error");
                mRecognizerListener.onEvent(Events.MESSAGE_RECEIVED, msg.toString(4));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onQueryEnd() {
            Log.d(TAG, "Query ended");
            // Both markers get the same time, so final response and transaction end coincide in
            // the latency table.
            mLatencyMonitor.setMarker("final_response");
            mLatencyMonitor.setMarker("transaction_end");
            // The latch is released before IDLE is reported; stopRecognizer then counts it down
            // again, which has no effect.
            if (mCountDownLatch != null) mCountDownLatch.countDown(); // complete recognition
            mRecognizerListener.onStateChange(State.IDLE);
            stopRecognizer();
        }
    };

    // AudioRecorder listener
    private final AudioRecorder.Listener mRecorderListener = new AudioRecorder.Listener() {

        // started recording
        @Override
        public void onRecordingStarted() {
            // Marks the start of capture; LISTENING goes to the caller's listener.
            mLatencyMonitor.setMarker("audio_recording_begin");
            Log.d(TAG, "Recording started");
            mRecognizerListener.onStateChange(State.LISTENING);
        }

        // stopped recording
        @Override
        public void onRecordingStopped(boolean timedOut) {
            mLatencyMonitor.setMarker("audio_recording_end");
            Log.d(TAG, "Recording stopped. Timed out = " + timedOut);
            // Timeout messages depend on the flags: timed out with speech detected but not
            // confirmed gives the second message, and with confirmed speech the third.
            if (timedOut && !mInitialSpeechDetected && !mStartOfSpeechConfirmed) { // timed out before any (possible) speech
                Log.d(TAG, "Recording Timed Out Waiting for Initial Speech");
                mRecognizerListener.onEvent(Events.MESSAGE_RECEIVED, "Recording Timed Out Waiting for Initial Speech");
            }
            if (timedOut && mInitialSpeechDetected && !mStartOfSpeechConfirmed) { // timed out before speech was confirmed
                Log.d(TAG, "Recording Timed Out Waiting for Confirmed Start of Speech");
                mRecognizerListener.onEvent(Events.MESSAGE_RECEIVED, "Recording Timed Out Waiting for Confirmed Start of Speech");
            }
            if (timedOut && mStartOfSpeechConfirmed) { // timed out before end of speech
                Log.d(TAG, "Recording Timed Out Waiting for End of Speech");
                mRecognizerListener.onEvent(Events.MESSAGE_RECEIVED, "Recording Timed Out Waiting for End of Speech");
            }
            // Without a connected client there is nowhere to send termination, so the transaction
            // ends as IDLE.
            if (mHttpInterfaceClient == null || !mHttpInterfaceClient.isConnected()) { // there may be nothing more to do if we are not connected
                Log.d(TAG, "Http Interface Client Is Not Connected, Just Stopping the Recognizer!");
                mRecognizerListener.onStateChange(State.IDLE);
                stopRecognizer();
            }
            else {
                if (mCommandsSent) { // if we have connected and sent commands, terminate the audio stream
                    Log.d(TAG, "Sending Audio Termination Message!");
                    // Commands were sent, so the audio stream is closed and the caller waits for
                    // responses as PROCESSING.
                    sendAudioTermination();
                    mRecognizerListener.onStateChange(State.PROCESSING);
                }
                else { // we never sent audio so just disconnect
                    Log.d(TAG, "No Audio Sent, Just Stopping the Recognizer!");
                    mRecognizerListener.onStateChange(State.IDLE);
                    stopRecognizer();
                }
            }
        }

        // there was an recording error
        @Override
        public void onRecordingError(String error) {
            // if an error occurred, we still need to consider this as though the microphone started and stopped capturing audio
            if (mLatencyMonitor.getMarker("audio_recording_begin") == -1) {
                mLatencyMonitor.setMarker("audio_recording_begin");
            }
            if (mLatencyMonitor.getMarker("audio_recording_end") == -1) {
                mLatencyMonitor.setMarker("audio_recording_end");
            }
            Log.e(TAG, "Recording error: " + error);
            mRecognizerListener.onEvent(Events.ERROR, error);
            mRecognizerListener.onStateChange(State.IDLE);
            stopRecognizer();
        }

        // audio buffer has been recorded
        @Override
        public void onRecord(byte[] data, int size, int vad_event) {
            // Energy is read on every buffer, before the buffer is sent.
            mEnergyLevel = mRecorder.getEnergyLevel();
            if (!mInitialSpeechDetected && !mRecognizerOptions.isEndpointingEnabled()) { // if no vad, say that initial speech was always true
                mInitialSpeechDetected = true;
                mStartOfSpeechConfirmed = true;
            }
            // Other values change nothing.
            switch(vad_event) {
                case AudioRecorder.VADEvent.SPEECH_DETECTED:
                    Log.d(TAG, "Initial Speech Detected.");
                    mInitialSpeechDetected = true;
                    break;
                case AudioRecorder.VADEvent.END_OF_SPEECH_DETECTED:
                    // Stopping the recorder here leads to onRecordingStopped, which sends audio
                    // termination.
                    mLatencyMonitor.setMarker("eos_speech_detected");
                    Log.d(TAG, "End of Speech Detected.");
                    mEndOfSpeechDetected = true;
                    stopListening();
                    break;
                case AudioRecorder.VADEvent.SPEECH_CONFIRMED:
                    mLatencyMonitor.setMarker("bos_speech_detected");
                    Log.d(TAG, "Start of Speech Confirmed.");
                    mStartOfSpeechConfirmed = true;
                    break;
            }
            // Commands go out on the first buffer with confirmed speech once connected; with
            // endpointing off that is the first buffer after connecting.
            if (!mCommandsSent && mStartOfSpeechConfirmed && mHttpInterfaceClient != null && mHttpInterfaceClient.isConnected()) {
                sendCommands();
                // Restarts the recording timer so the full timeout, 6000 ms by default, counts
                // from when the commands are sent.
                mRecorder.resetRecordingTimer(mRecognizerOptions.getTrxnTimeout()); // restart the recording timeout
            }
            // send audio
            ByteBuffer buffer = ByteBuffer.allocate(size);
            buffer.put(data, 0, size);
            sendAudio(buffer.array());
        }
    };
}
