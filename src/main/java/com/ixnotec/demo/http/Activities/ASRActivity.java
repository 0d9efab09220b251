/*
 * Runs speech recognition through one shared instance. start(JSONObject) stores the options and
 * wakes any caller blocked in start(Listener, String, String). It then either polls the static
 * asr_flag to toggle a microphone session, or feeds audio files one transaction at a time.
 * recognize turns the JSON options into Recognizer options and registers mRecognizerListener,
 * whose callbacks update mState, release the batch latch and pass JSON messages to processMessage.
 * Final responses reach the registered Listener, and the per-call start also writes the language
 * into the shared options and sets the host and uid in Configuration.
 */
package com.ixnotec.demo.http.Activities;

import com.ixnotec.demo.http.Audio.AudioRecorder;
import com.ixnotec.demo.http.CloudServices.Recognizer;
import com.ixnotec.demo.http.Configuration;
import com.ixnotec.demo.http.util.Log;
import com.ixnotec.http_2_0.service.NcsLanguage;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ASRActivity{
	private Listener onReslutListener ;
	private String lan;    //语言类型
	/**
	 * volatile so the thread polling in consoleMode sees writes made by other threads; "start"
	 * toggles the recognizer and "quit" ends the loop.
	 */
	public static volatile String asr_flag = "";//asr_flag: be stopped for manual operation of start or stop
    private static ASRActivity instance = null;
    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public static synchronized ASRActivity getInstance(){
        if(instance == null){     //可以考虑用同步锁
            instance = new ASRActivity();
        }
        return instance;
    }
    private ASRActivity(){}
	//call start function which will cause callback of onReslut to receive the result
    public synchronized void start(Listener onReslutListener,String lan,String sn){
    	while (mOptions == null) { // start(JSONObject) runs on another thread
    		try { wait(); } catch (InterruptedException e) { return; }
    	}
    	this.onReslutListener=onReslutListener;
    	// Each call sets the flag again and consoleMode toggles once per flag, so a second call
    	// while LISTENING stops capture instead of restarting it.
    	asr_flag="start";
    	this.lan=lan;
    	this.onReslutListener=onReslutListener;
    	if(StringUtils.isNotBlank(lan)) {
			try {
				// mOptions is set: the wait above lasts until start(JSONObject) has run.
				mOptions.put("language",lan);
				// The host comes from NcsLanguage.lans keyed by the same code, so language and
				// server change together.
				Configuration.SERVER_HOST=NcsLanguage.lans.get(lan);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
    	// A null or blank serial falls back to the placeholder uid.
    	if(StringUtils.isNotBlank(sn)) {
    		Configuration.uid=sn;
		}else {
			Configuration.uid="YOUR_UID";
			
		}
    }
    /**
     * Only replaces the listener; asr_flag and the recognizer are left as they are.
     */
    public void stop(Listener onReslutListener){
    	this.onReslutListener=onReslutListener;
    }
    
	private static final String TAG = "TAG-ASRActivity";
	/**
	 * Null until start(JSONObject) runs; batchMode rewrites "source-file-path" for each file
	 * before recognize reads it.
	 */
	private JSONObject mOptions = null;
	private Recognizer mRecognizer = null;
	/**
	 * Mirrors Recognizer callbacks, but cancel and the DISCONNECTED event also force it to IDLE.
	 */
	private Recognizer.State mState = Recognizer.State.IDLE;
	/**
	 * A fresh latch per batch file; counted down on DISCONNECTED, or on IDLE when the source is
	 * not the microphone.
	 */
	private CountDownLatch latch;
	/**
	 * Matches case-insensitively: only ".adpcm" files when adpcm-encoded is true, otherwise ".pcm"
	 * or ".raw"; for example "clip.RAW" passes when adpcm-encoded is false.
	 */
	private void batchMode() {
		String path = mOptions.optString("audio-source"); 
		Log.d(TAG, path);
		File dir = new File(path);
		File[] directoryListing = dir.listFiles( new FilenameFilter()
		{
		    @Override
		    public boolean accept( final File dir , final String name )
		    {
		    	Log.d(TAG, name);
			    // Requiring an index above zero rejects names without a dot and names whose only
			    // dot is first, such as ".pcm".
			    if ( name.lastIndexOf('.') > 0 ){
			        // get last index for '.' char
			        int lastIndex = name.lastIndexOf('.');
			        
			        // get extension
			        String extension = name.substring( lastIndex );
			        
			        // match extension with required alternatives
			        if ( mOptions.optBoolean("adpcm-encoded", false) && extension.equalsIgnoreCase(".adpcm") ) {
			            return true;
			        }
			        else if ( !mOptions.optBoolean("adpcm-encoded", false) && (extension.equalsIgnoreCase(".pcm") || extension.equalsIgnoreCase(".raw")) ) {
			        	return true;
			        }
			    }
		        return false;
		    }
		});
		
		//audio-source may be pointing directly at the file
		if ( directoryListing == null ){
			// listFiles gives null when the path is not a readable directory; the path is then
			// used as one file and the extension filter is not applied to it.
			directoryListing = new File[1];
			directoryListing[0] = new File(path);
		}
		
		if ( directoryListing != null ) {
		  Log.d(TAG, "directory listing length: " + directoryListing.length);
		  for ( File child : directoryListing ) {
			  Log.i(TAG, "Processing audio file: " + child.getAbsolutePath());
			  try {
				mOptions.put("source-file-path", child.getPath());
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
				// A file whose path cannot be stored is skipped without starting a transaction.
				continue;
			}
			  //Need to wait to prevent overlapping TXN.
			  //Use a waitlock and synchronized block to ensure only one transaction is processed at a time.
			  //PROCESSING state is not sufficient. Need to wait until DISCONNECT.
			  latch = new CountDownLatch(1);
			  recognize();
			  try {
				// With the default txn-timeout of 30000 the wait lasts at most 35000 ms; the await
				// result is ignored, so the next file starts after the timeout either way,
				// following a further pause of up to 500 ms.
				latch.await(mOptions.optInt("txn-timeout", 30000) + 5000, TimeUnit.MILLISECONDS);
				  synchronized(this){
					  try {
						wait(500);
					} catch (InterruptedException e) {
						Log.e(TAG, e.getMessage());
						e.printStackTrace();
					}
				  }
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		  }
		}
	}
	
	private void consoleMode() {
		Log.i(TAG, "Press enter to start capturing audio. (q <enter> to quit)");
		// Polls the static asr_flag without pausing. "start" is cleared and toggles the recognizer
		// once, and "quit" ends the loop and is cleared too.
		while (true) {
			//1.查看有没有退出标识
			if(asr_flag!=null&&asr_flag.equalsIgnoreCase("quit")) {
				asr_flag="";//重新初始化标识
				break;
			}else if(asr_flag!=null&&asr_flag.equalsIgnoreCase("start")){
				//外部开始和外部停止相应按钮动作
				asr_flag="";// cleared first, so a press during toggleReco is kept
				toggleReco();
			}
		}
		// After "quit", an active capture is stopped and a running transaction is cancelled before
		// returning.
		if ( mState == Recognizer.State.LISTENING ){
			stopRecording();
		}
		
		if ( mState == Recognizer.State.PROCESSING )
			cancel();
		
		Log.i(TAG, "Shutting down...");
	}
	
	/**
	 * Runs on the calling thread and blocks there: consoleMode until "quit", batchMode until every
	 * file is handled; audio-source defaults to "microphone".
	 */
	public void start(JSONObject options ) {
		synchronized (this) {
			this.mOptions = options;
			notifyAll();
		}
		
		if ( mOptions.optString("audio-source", "microphone").equalsIgnoreCase("microphone") ){
			consoleMode();
		} else {
			batchMode();
		}
	}
	
	
	/**
	 * One step per state: IDLE starts a transaction, LISTENING ends capture and PROCESSING
	 * cancels.
	 */
	protected void toggleReco() {
		switch ( mState ){
		case IDLE:
			recognize();
			break;
		case LISTENING:
			stopRecording();
			break;
		case PROCESSING:
			cancel();
			break;
		default:
			//
		}
	}
	
	protected Recognizer.Listener mRecognizerListener = new Recognizer.Listener() {
		@Override
		public void onEvent(Recognizer.Events event, final String message) {
			Log.d(TAG, "Event received: " + event);
			
			switch ( event ){
			case CONNECTING:
				Log.i(TAG, "CONNECTING: " + message);
				break;
			case CONNECTED:
				Log.i(TAG, "CONNECTED: " + message);
				break;
			case MESSAGE_RECEIVED:
				if ( isJSON(message) ) {
					JSONObject json;
					try {
						json = new JSONObject(message);
						processMessage(json);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Log.i(TAG, "MSG RECEIVED: " + message);
				}
				break;
			case CLOSED:
				Log.i(TAG, "CLOSED: " + message);
				
				// Dropping the recognizer here makes the next recognize build a new one.
				if ( mRecognizer != null )
					mRecognizer = null;
				
				break;
			case ERROR:
				Log.i(TAG, "ERROR: " + message);
				break;
			case DISCONNECTED:
				Log.i(TAG, "DISCONNECTED: " + message);
				if ( mRecognizer != null )
					mRecognizer = null;
				if ( mState == Recognizer.State.PROCESSING )
					toggleReco();
				mState = Recognizer.State.IDLE;
				// Releases batchMode's wait for the current file.
				if ( latch != null )
					latch.countDown();
				
				break;
			}
		}

		@Override
		public void onStateChange(Recognizer.State state) {
			mState = state;
			Log.d(TAG, "State change: " + state);
			switch ( state ){
			case IDLE:
				Log.i(TAG, "IDLE");
				// Counting down a latch already at zero has no effect, so IDLE and DISCONNECTED
				// can both fire safely; the prompt is logged only while no latch exists.
				if ( !mOptions.optString("audio-source", "microphone").equalsIgnoreCase("microphone") ){
					if ( latch != null )
						latch.countDown();
					else
						Log.i(TAG, "Press enter to start recording ('q' to quit):");
				}
				
				break;
			case LISTENING:
				Log.i(TAG, "LISTENING");
				break;
			case PROCESSING:
				Log.i(TAG, "PROCESSING");
				break;
			}
		}
	};
	
	/**
	 * Maps JSON keys to Options with defaults, for example language "cmn-TWN" and topic
	 * "Dictation".
	 */
	protected void recognize() {
		try {
			if ( mRecognizer == null ){
				Log.d(TAG, "Need to initialize Recognizer");
				mRecognizer = new Recognizer();
			} else {
				Log.d(TAG, "Recognizer already initialized...reusing.");
			}
			

			Recognizer.Options _options = mRecognizer.new Options();
			_options.setLanguage(mOptions.optString("language", "cmn-TWN"));
			_options.setRecognitionType(mOptions.optString("language-topic", "Dictation"));
			_options.setProgressiveResults(mOptions.optBoolean("word-by-word-streaming", false));
			_options.setEncodeToOpus(mOptions.optBoolean("opus-encoded", false));
			_options.setUseAdpcm(mOptions.optBoolean("adpcm-encoded", false));
			_options.setUseHighNibbleFirst(mOptions.optBoolean("high-nibble-first", true));
			_options.setSource(mOptions.optString("audio-source", "microphone").equalsIgnoreCase("microphone")?AudioRecorder.Source.microphone:AudioRecorder.Source.file);
			// Opus wins over ADPCM: opus-encoded false with adpcm-encoded true gives IMA_ADPCM,
			// and both false give PCM.
			_options.setCodec(_options.isEncodeToOpus()?AudioRecorder.Codecs.OPUS:(_options.isUseAdpcm()?AudioRecorder.Codecs.IMA_ADPCM:AudioRecorder.Codecs.PCM));
			
			_options.setSavedAudioPath(mOptions.optString("saved-audio-path"));
			_options.setSourceFilePath(mOptions.optString("source-file-path"));
			_options.setEndpointingEnabled(!mOptions.optBoolean("disable-start-of-speech-detection", false));
			_options.setDeviceModel(mOptions.optString("device-model", System.getProperty("os.arch")));
			
			if ( mOptions.has("txn-timeout") )
				_options.setTrxnTimeout(Integer.valueOf(mOptions.optString("txn-timeout")));
			if ( mOptions.has("wake-up-phrase") )
				_options.setWakeUpPhrase(mOptions.optString("wake-up-phrase", null));
			mRecognizer.recognize(_options, mRecognizerListener);

		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	protected void stopRecording() {
        if (mRecognizer != null)
            mRecognizer.stopListening();
    }
	
	protected void cancel() {
        if (mRecognizer != null)
            mRecognizer.cancelRecognition();

        // Set directly instead of waiting for a state callback.
        mState = Recognizer.State.IDLE;
    }
	
	 /**
	  * Prints true, since the literal contains U+FFFD, the replacement character that
	  * processMessage filters on.
	  */
	 public static void main(String args[]) {
		 String temp="你好呀\uFFFD\uFFFD叫什么名字";
		System.out.println(temp.contains("\uFFFD")); 
	}

	/**
	 * Each "message" value is checked by its own if, and a missing required key jumps to the catch
	 * block.
	 */
	protected void processMessage(JSONObject msg) {
		try {
			if ( msg.has("message") ) {
				String message = msg.getString("message");
				
				if ( message.equalsIgnoreCase("connected") ){
					Log.i(TAG, "Session Id: " + msg.getString("session_id"));
				}
				
				if ( message.equalsIgnoreCase("query_error") ){
					Log.i(TAG, "Query Error [" + msg.getInt("Error") + "]: " + msg.getString("Description"));
				}
				
				if ( message.equalsIgnoreCase("query_response") ){
					int final_response = msg.getInt("final_response");
					String cadence_regulatable_result = msg.getString("cadence_regulatable_result");
					JSONArray transcriptions = msg.optJSONArray("transcriptions");
					
					// A zero final_response is a partial result and is only logged.
					if ( final_response == 0 ){
						Log.i(TAG, cadence_regulatable_result + ": " + transcriptions.get(0));
					} else if ( msg.getString("result_format").equalsIgnoreCase("empty_final_response") ) {
						Log.i(TAG, "No recognition results due to poor audio.");
					} else {
						// deliver the first transcription without replacement characters
						for ( int i=0 ; i <transcriptions.length() ; i++ ) {
							String temp=transcriptions.get(i).toString();
							if(temp.contains("\uFFFD")) {
								continue;
							}
							onReslutListener.onReslut(temp);
							break;
						}
					}
				}
				
				if ( message.equalsIgnoreCase("query_end") ){
					Log.d(TAG, "Query End: " + msg.getString("transaction_id"));
				}
				
				if ( message.equalsIgnoreCase("disconnect") ){
					Log.i(TAG, "Disconnect: " + msg.optString("reason", "<no reason provided>"));
				}
			} else {
				// Messages without a "message" key are logged with an indent of 4.
				Log.i(TAG, msg.toString(4));
			}
		} catch (Exception e){
			Log.e(TAG, e.getMessage());
			
			Log.e(TAG, e.getMessage());
			try {
				Log.e(TAG, msg.toString(4));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * True only for text that parses as a JSON object, so a JSON array is treated as plain text.
	 */
	private boolean isJSON(String val) {
		try {
			new JSONObject(val);
		} catch (JSONException ex) {
			return false;
		}
		return true;
}
	/**
	 * Receives each final transcription that processMessage delivers.
	 */
	public interface Listener {
        void onReslut(String result);
    }
}
