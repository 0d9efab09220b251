/*
 * Sends text strings to the Recognizer for language understanding and logs what comes back. There
 * are two modes: interactive, reading from the console, or batch, taking one line at a time from a
 * file. start picks the mode from the "audio-source" option. Each text is stored under "nlu-text"
 * in the shared options, and recognize copies those options into Recognizer.Options before sending
 * them with the listener. Listener callbacks keep mState current, and toggleReco uses it to choose
 * between starting and cancelling. In batch mode the callbacks release a CountDownLatch so the
 * file reader can move to the next row.
 */
package com.ixnotec.demo.http.Activities;

import com.ixnotec.demo.http.Audio.AudioRecorder;
import com.ixnotec.demo.http.CloudServices.Recognizer;
import com.ixnotec.demo.http.Configuration;
import com.ixnotec.demo.http.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextNLUActivity {
    
    private static final String    TAG       = "TAG-TextNLUActivity";
    /**
     * Shared JSON settings set by start; the listener, recognize and batchMode all read it, so
     * start must run before any recognition begins.
     */
    private JSONObject             mOptions  = null;
    
    private Recognizer             mRecognizer = null;
    /**
     * Last state reported by the listener, also forced back to IDLE on disconnect; toggleReco and
     * consoleMode branch on it.
     */
    private Recognizer.State       mState = Recognizer.State.IDLE;
    /**
     * Replaced for each non-empty batch row; counted down on IDLE in file mode or on DISCONNECTED
     * in either mode.
     */
    private CountDownLatch         latch;

    protected Recognizer.Listener mRecognizerListener = new Recognizer.Listener() {

        @Override
        public void onStateChange(Recognizer.State state) {
            // Stored before the switch so that toggleReco, called from other paths, sees the
            // newest state.
            mState = state;
            Log.d(TAG,"State change: "+state);
            switch (state) {
                case IDLE:
                    Log.i(TAG,"IDLE");

                    // In batch mode, release the wait for the current row
                    if((!mOptions.optString("audio-source","microphone").equalsIgnoreCase("microphone")) && latch != null)
                    	latch.countDown();
                    break;
                case LISTENING:
                    Log.i(TAG,"LISTENING");
                    
                    break;
                case PROCESSING:
                    Log.i(TAG,"PROCESSING");
                    break;
                default:
                    break;
            }
            
        }

        @Override
        public void onEvent(Recognizer.Events event, String msg) {
            Log.d(TAG,"Event received: "+event);
            
            switch (event){
                case CONNECTING     : 
                    Log.i(TAG,"CONNECTING: " + msg); 
                    break;
                case CONNECTED      : 
                    Log.i(TAG,"CONNECTED: " + msg); 
                    break;
                case DISCONNECTED   : 
                    Log.i(TAG,"DISCONNECTED: " + msg);
                    if(mRecognizer != null){
                        // Dropping the reference makes the next recognize call build a fresh
                        // Recognizer instead of reusing this one.
                        mRecognizer = null;
                    }
                    if (mState == Recognizer.State.PROCESSING)
                        toggleReco();
                    // Forced to IDLE so the next toggleReco starts a new request rather than
                    // trying to cancel.
                    mState = Recognizer.State.IDLE;

                    // Also released here so a batch row waiting on the latch ends as soon as the
                    // connection drops, not at the timeout.
                    if(latch != null)
                    	latch.countDown();
                    break;

                case MESSAGE_RECEIVED:  
                    // Text that does not parse as a JSON object is logged as it is, without going
                    // through processMessage.
                    if(isJSON(msg)) {
                        try {
                            processMessage(new JSONObject(msg));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        Log.i(TAG,"MSG RECEIVED: " + msg);
                    }
                    
                    break;

                case CLOSED         : 
                    Log.i(TAG,"CLOSED: " + msg); 
                    if(mRecognizer != null){
                        mRecognizer = null;
                    }
                    break;

                case ERROR          :
                    Log.i(TAG,"ERROR: " + msg);
                    Log.i(TAG,"Press enter to start recording ('q' to quit):");
                    break;

                default:
                    break;
            }
            
        }
        
    };

    /**
     * Reads the file named by "audio-source" as text, one request per line. Each row waits for its
     * callbacks before the next one is sent.
     */
    private void batchMode() {
        try {
            File fileDir = new File(mOptions.getString("audio-source"));
            FileInputStream stream = new FileInputStream(fileDir);

            InputStreamReader streamReader = new InputStreamReader(stream);
            BufferedReader bufferedReader = new BufferedReader(streamReader);
            String line = null;
            int row = 1;
            while((line = bufferedReader.readLine()) != null)
            {
                if(line.trim().isEmpty()){
                    // The row counter also advances on blank lines, so logged row numbers match
                    // the file's line numbers; the first line logs as row 1.
                    Log.i(TAG, "[row "+row+++"] : <empty>");
                }
                else{
                    Log.i(TAG, "[row "+row+++"] : "+line);
                    mOptions.put("nlu-text", line);
                    // A new latch is created before recognize, so callbacks for this row count
                    // down this row's latch.
                    latch=new CountDownLatch(1);
                    recognize();
                    try {
                        // Waits for the timeout plus 5000 ms: 35000 ms by default, or 15000 ms if
                        // "txn-timeout" is 10000. The boolean result is ignored, so the next row
                        // runs either way.
                        latch.await(mOptions.optInt("txn-timeout", 30000) + 5000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
            stream.close();
        }
        catch (FileNotFoundException e) {
            Log.e(TAG,"File not found. ["+e.getMessage()+']');
        } catch (IOException e) {
            Log.e(TAG,"IOException ["+e.getMessage()+']');
        } catch (JSONException e) {
            Log.e(TAG,"JSONException ["+e.getMessage()+']');
            e.printStackTrace();
        }
    }

    private void consoleMode(){
        BufferedReader br;
        
        br = new BufferedReader(new InputStreamReader(System.in));
        
        while (true){
            Log.i(TAG,"Enter text string to be processed. (q <enter> to quit)");
            String input = null;
            try {
                input = br.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // "q" in any case quits, and so does a null read (end of input or an IOException).
            // Empty lines are skipped, and the loop keeps prompting.
            if(input == null || input.equalsIgnoreCase("q")){
                // Cancels a request still in progress before leaving.
                if(mState == Recognizer.State.PROCESSING){
                    cancel();
                }
                Log.i(TAG, "Shutting down...");
                return;
            }
            else if(input.length() > 0){
                try {
                    mOptions.put("nlu-text",input);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If IDLE, this sends the new text; if PROCESSING, it cancels the current request,
                // and the new text stays in the options until the next start.
                toggleReco();
            }
        }
    }

    /**
     * "audio-source" is compared case-insensitively and defaults to "microphone". Any other value
     * is treated as a text file path.
     */
    public void start(JSONObject options) {
        mOptions = options;
        if(mOptions.optString("audio-source","microphone").equalsIgnoreCase("microphone")){
            // Starts one request before the first prompt, using whatever "nlu-text" the options
            // already hold.
            toggleReco();
            consoleMode();
        }
        else{
            batchMode();
        }
    }

    /**
     * Only IDLE and PROCESSING act; in LISTENING or any other state the call does nothing.
     */
    protected void toggleReco(){
        switch (mState) {
            case IDLE:
            recognize();
            break;
        case PROCESSING:
            cancel();
            break;
        default:
            break;
        }
    }

    /**
     * Reuses the existing Recognizer when there is one. Every option is read again from mOptions
     * on each call, so changes made between calls take effect.
     */
    protected void recognize() {
        try {
            if(mRecognizer == null){
                Log.d(TAG,"Need to initialize Recognizer");
                mRecognizer = new Recognizer();
            }
            else{
                Log.d(TAG,"Recognizer already initialized...reusing.");
            }
            
            // Options is an inner class, so each instance is tied to this Recognizer.
            Recognizer.Options options = mRecognizer.new Options();
            // set options
            options.setLanguage(mOptions.optString("language","eng-USA"));
            options.setContextTag(mOptions.optString("mixnlu-model", Configuration.CONTEXT_TAG));
            options.setNluText(mOptions.optString("nlu-text"));
            
            // set additional options
            options.setProgressiveResults(mOptions.optBoolean("word-by-word-streaming", false));
            options.setEncodeToOpus(mOptions.optBoolean("opus-encoded", false));
            options.setUseAdpcm(mOptions.optBoolean("adpcm-encoded", false));
            options.setSource((mOptions.optString("audio-source","microphone").equalsIgnoreCase("microphone")) ? AudioRecorder.Source.microphone : AudioRecorder.Source.file );
            // Opus takes priority over ADPCM, and PCM is used when neither is set. With both flags
            // true the codec is OPUS.
            options.setCodec((options.isEncodeToOpus()) ? AudioRecorder.Codecs.OPUS : ((options.isUseAdpcm()) ? AudioRecorder.Codecs.IMA_ADPCM : AudioRecorder.Codecs.PCM));
            options.setSavedAudioPath(mOptions.optString("saved-audio-path")); 
            options.setSourceFilePath(mOptions.optString("source-file-path"));
            options.setDeviceModel(mOptions.optString("device-model", System.getProperty("os.arch")));
            
            // The timeout is set only when the key exists. A non-numeric value throws
            // NumberFormatException, which the catch below logs, so no request is sent.
            if(mOptions.has("txn-timeout")){
                options.setTrxnTimeout(Integer.valueOf(mOptions.optString("txn-timeout")));
            }
            
            mRecognizer.recognize(options, mRecognizerListener);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Does nothing when there is no Recognizer, for example after a disconnect or close.
     */
    protected void cancel() {
        if(mRecognizer != null){
            mRecognizer.cancelRecognition();
        }
    }
    
    /**
     * Handles service messages by their "message" type using separate if checks, compared
     * case-insensitively. Messages without that key are pretty-printed whole.
     */
    protected void processMessage(JSONObject msg){
        try {
            if(msg.has("message")){
                String type = msg.getString("message");
                if (type.equalsIgnoreCase("connected")) {
                    Log.i(TAG,"Session Id: "+msg.getString("session_id"));
                }
                if (type.equalsIgnoreCase("query_error")) {
                    Log.i(TAG,"Query Error: "+msg.getString("reason"));
                }
                if (type.equalsIgnoreCase("query_response")) {
                    // The value is discarded, but getInt throws if "final_response" is missing or
                    // not an int, which sends control to the catch below.
                    msg.getInt("final_response");
                    String result_format = msg.getString("result_format");
                    String regulatable_result = msg.optString("cadence_regulatable_result");
                    String payload_name = "nlu_interpretation_results";
                    
                    if (result_format.equalsIgnoreCase("rec_text_results")) {
                        JSONArray trans = msg.optJSONArray("transcriptions");
                        // If "transactions" is absent, optJSONArray gives null and the resulting
                        // exception is logged by the outer catch.
                        Log.i(TAG,regulatable_result +": "+ trans.get(0));
                    } 
                    else if (result_format.equalsIgnoreCase("empty_final_response")) {
                        Log.i(TAG,"No recognition results due to poor audio.");                         
                    }
                    else if (result_format.equals(payload_name)) {
                        // Each getJSONObject or getJSONArray step throws if its key is missing;
                        // toString(4) indents by four spaces.
                        Log.i(TAG,"Interpretation Response: \n" + msg.optJSONObject(payload_name).getJSONObject("payload").getJSONArray("interpretations").toString(4));
                    }
                    else {
                        Log.e(TAG,"Unknown Result Format: "+result_format);
                        Log.e(TAG,"\n"+msg.toString(4));
                    }
                }
                if (type.equalsIgnoreCase("query_end")) {
                    Log.d(TAG,"Query End: " + msg.getString("transaction_id"));            
                }
                if (type.equalsIgnoreCase("disconnect")) {
                    Log.i(TAG,"Disconnect: " + msg.optString("reason", "<no reason provided>"));
                }
            }
            else{
                Log.i(TAG, msg.toString(4));
            }
        }
        catch (Exception e){
            Log.e(TAG,e.getMessage());
            Log.e(TAG, e.getMessage());
            try {
                Log.e(TAG,msg.toString(4));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }
    
  /**
   * Accepts only JSON objects, so a top-level JSON array string returns false and is logged as
   * plain text.
   */
  private boolean isJSON(String msg){
      try {
          new JSONObject(msg);
          
          return true;
      }
      catch(JSONException e){
          return false;
      }
  }
}
