/*
 * Sends text-to-speech requests to a Vocalizer, taking the text either from lines typed on
 * standard input or from the lines of a file named in the options. start picks the input mode.
 * Each line is written into the shared options object as "tts-text" and passed to toggleTTS, which
 * acts on mState: from IDLE it starts a synthesis, from PLAYING it stops playback, and from
 * PROCESSING it cancels. The listener's callbacks keep mState in step with playback and errors,
 * and drop mVocalizer after a disconnect or close so that the next request builds a new one. start
 * must run first, because every other path reads mOptions.
 */
package com.ixnotec.demo.http.Activities;

import com.ixnotec.demo.http.CloudServices.Vocalizer;
import com.ixnotec.demo.http.CloudServices.Vocalizer.State;
import com.ixnotec.demo.http.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class TTSActivity {

    private static final String TAG = "TAG-TTSActivity";

    /**
     * Created lazily by synthesize and reused across requests until the listener clears it.
     */
    private Vocalizer mVocalizer = null; /* Main Vocalizer object definition */
    /**
     * Written both by toggleTTS and by the listener callbacks, so the branch toggleTTS takes
     * depends on the latest event received.
     */
    private State mState = State.IDLE; /* Tracks state of activity */

    /**
     * Set by start; the input loops overwrite its "tts-text" entry for each line, so each request
     * combines the newest line with the fixed settings.
     */
    private JSONObject mOptions = null; /* Options JSON Object */

    /**
     * Passed to every speakString call; its callbacks are the only place, apart from the
     * IDLE-to-PROCESSING step in toggleTTS, where the state moves forward.
     */
    private final Vocalizer.Listener mVocalizerListener = new Vocalizer.Listener() {
        @Override
        public void onStateChange(State state) {
            TTSActivity.this.mState = state;

            Log.d(TAG, "State change: " + state);

            switch (state) {
                case IDLE:
                    Log.i(TAG,"IDLE");
                    break;
                case PLAYING:
                    Log.i(TAG, "PLAYING");
                    break;
                case PROCESSING:
                    Log.i(TAG, "PROCESSING");
                    break;
                default:
                    break;

            }
        }

        @Override
        public void onEvent(Vocalizer.Events event, String description) {
            Log.d(TAG, "Event received: " + event);

            switch (event) {
                case CONNECTING:
                    Log.i(TAG, "CONNECTING: " + description);
                    break;
                case CONNECTED:
                    Log.i(TAG, "CONNECTED: " + description);
                    break;
                case DISCONNECTED:
                    Log.i(TAG, "DISCONNECTED: " + description);
                    // Clearing the reference makes synthesize create a new Vocalizer instead of
                    // reusing the disconnected one, and the IDLE state lets the next input start a
                    // request.
                    if (mVocalizer != null) {
                        mVocalizer = null;
                    }

                    setState(State.IDLE);
                    break;
                case MESSAGE_RECEIVED:

                    // Plain-text messages are only logged. JSON is parsed again here because
                    // isJSON discards the object it built.
                    if (!isJSON(description)) {
                        Log.i(TAG, "MSG RECEIVED: " + description);
                        break;
                    }

                    try {
                        processMessage(new JSONObject(description));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case PLAYING_STARTED:
                    Log.i(TAG, description);
                    // Together with PLAYING_ENDED below, this drives what toggleTTS does with the
                    // next line: stop playback while PLAYING, start a new request once back to
                    // IDLE.
                    setState(State.PLAYING);
                    break;
                case PLAYING_ENDED:
                    Log.i(TAG, description);
                    setState(State.IDLE);
                    break;
                case CLOSED:
                    Log.i(TAG, "CLOSED: " + description);

                    if (mVocalizer != null) {
                        mVocalizer = null;
                    }
                    break;
                case ERROR:
                    Log.i(TAG, "ERROR: " + description);
                    // An error during playback keeps PLAYING, so the next input stops playback
                    // rather than starting a request.
                    if (mState != State.PLAYING) {
                        setState(State.IDLE);
                    }
                    break;
            }
        }
    };

    /**
     * Each nonblank line calls toggleTTS, so what happens depends on the state at that moment: if
     * the previous request is still processing or playing, the line cancels or stops it instead of
     * being spoken.
     */
    private void batchMode() {

        /* Need to create BufferedReader using try/catch to handle the exceptions */
        try {
            /* Retrieve the name of the input file. */
            File file = new File(mOptions.getString("audio-source"));
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fileInputStream));
            String line = null;
            // Counts blank lines too, so the logged row numbers match the file's line numbers.
            int row = 1;

            /* Reads the input text file one row at a time */
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    Log.i(TAG, "[row " + row++ + "] : <empty>");
                    continue;
                }

                Log.i(TAG, "[row " + row++ + "] : " + line);
                mOptions.put("tts-text", line);

                toggleTTS();
            }
            fileInputStream.close();

        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found. [" + e.getMessage() + ']');
        } catch (IOException e) {
            Log.e(TAG, "IOException [" + e.getMessage() + ']');
        } catch (JSONException e) {
            Log.e(TAG, "JSONException [" + e.getMessage() + ']');
            e.printStackTrace();
        }
    }

    private void consoleMode() {

        // The reader wraps System.in and is never closed, so standard input stays open after the
        // loop ends.
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

        while (true) {
            Log.i(TAG, "Enter text string to be processed. (q <enter> to quit)");

            String input = null;
            try {
                input = br.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Before leaving, any request in flight is cancelled and any playback stopped, based
            // on the last known state. The end of input (or a failed read) quits as q does.
            if (input == null || input.equalsIgnoreCase("q")) {

                if (mState == State.PROCESSING) {
                    cancel();
                }

                if (mState == State.PLAYING) {
                    stopPlaying();
                }

                Log.i(TAG, "Shutting down...");
                break;
            }

            // Empty lines are skipped without a request.
            if (input.length() > 0) {
                try {
                    mOptions.put("tts-text", input);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                toggleTTS();
            }
        }
    }

    /**
     * If "audio-source" is missing or equals "microphone" in any case, console mode runs. It first
     * issues one request with the current "tts-text", or "Hello World." if none is set, before
     * prompting. Any other value is treated as a file path.
     */
    public void start(JSONObject options) {
        mOptions = options;

        String _input = mOptions.optString("audio-source", "microphone");
        if (_input.equalsIgnoreCase("microphone")) {
            toggleTTS();
            consoleMode();
        }
        else {
            batchMode();
        }
    }

    /**
     * A request is only started from IDLE; in the other two states the same call interrupts the
     * work already running.
     */
    private void toggleTTS() {
        switch (mState) {
            case IDLE:
                // Set before synthesize runs, so a call made while the request is pending cancels
                // it rather than starting a second one.
                mState = State.PROCESSING;
                synthesize();
                break;
            case PLAYING:
                stopPlaying();
                break;
            case PROCESSING:
                cancel();
                break;
            default:
                break;
        }
    }

    private void stopPlaying() {
        if (mVocalizer != null) {
            mVocalizer.stopPlaying();
        }
    }

    private void cancel() {
        if (mVocalizer != null) {
            mVocalizer.cancelSynthesis();
        }
    }

    private void setState(State newState) {
        this.mState = newState;
    }

    public void synthesize() {
        try {

            if (mVocalizer == null) {

                Log.d(TAG, "Need to initialize Vocalizer");

                mVocalizer = new Vocalizer();

            } else {
                Log.d(TAG, "Vocalizer already initialized...reusing.");

            }

            // Options is an inner class, so it is created through this Vocalizer instance.
            final Vocalizer.Options options = mVocalizer.new Options();

            /* Options for speakString() */

            options.setLanguage(mOptions.optString("language", "eng-USA"));
            // A missing genre or voice is passed on as null.
            options.setTtsGenre(mOptions.optString("tts-genre", null));
            options.setTtsVoice(mOptions.optString("tts-voice", null));
            // optBoolean gives false when the key is missing or not a boolean.
            options.setUseSsml(mOptions.optBoolean("tts-ssml"));
            options.setSavedAudioPath(mOptions.optString("saved-audio-path", "."));
            // Without a configured model, the JVM's os.arch property is sent.
            options.setDeviceModel(mOptions.optString("device-model", System.getProperty("os.arch")));

            mVocalizer.speakString(mOptions.optString("tts-text", "Hello World."), options, mVocalizerListener);

        } catch (Exception e) {
            e.printStackTrace();
            setState(State.IDLE); // no request is in flight, so the next input is spoken
        }
    }

    /**
     * Logs the key field for each known "message" kind and ignores other kinds. An object without
     * "message" is printed whole with a 4-space indent. A missing required field, for example
     * "session_id" on a connected message, makes getString throw, and the catch then logs the
     * error and the full object.
     */
    private void processMessage(JSONObject jsonOBJ) {

        try {
            if (jsonOBJ.has("message")){

                String msg = jsonOBJ.getString("message");

                if (msg.equalsIgnoreCase("connected")) {
                    Log.i(TAG, "Session Id: " + jsonOBJ.getString("session_id"));
                }

                if (msg.equalsIgnoreCase("query_error")) {
                    Log.i(TAG, "Query Error: " + jsonOBJ.getString("reason"));
                }

                if (msg.equalsIgnoreCase("query_response")) {
                    Log.i(TAG, "Query Response: " + jsonOBJ.getString("TTSStatus"));
                }

                if (msg.equalsIgnoreCase("query_end")) {
                    Log.d(TAG, "Query End: " + jsonOBJ.getString("transaction_id"));
                }

                if (msg.equalsIgnoreCase("disconnect")) {
                    Log.i(TAG, "Disconnect: " + jsonOBJ.optString("reason", "<no reason provided>"));
                }
            }
            else {
                Log.i(TAG, jsonOBJ.toString(4)); /* Pack Data with Indent */
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            try {
                Log.e(TAG, jsonOBJ.toString(4));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the text parses as a JSON object; a JSON array or plain text gives
     * false.
     */
    private boolean isJSON(String message) {

        try {
            new JSONObject(message);
        } catch (JSONException e) {
            return false;
        }

        return true;
    }
}
