/*
 * Runs speech and language recognition through Recognizer, either from console input or over a set
 * of audio files, and logs each state change, event and server message. start reads the options
 * object and picks the mode, and both modes reach recognize, which turns the options into
 * Recognizer.Options and passes mRecognizerListener. The listener writes mState, which toggleReco
 * and consoleMode read to choose between starting, stopping and cancelling. In file mode the
 * listener also releases latch so the file loop can move on. mRecognizer is created lazily and
 * dropped on DISCONNECTED or CLOSED, so the next request builds a new one.
 */
package com.ixnotec.demo.http.Activities;

import com.ixnotec.demo.http.Audio.AudioRecorder;
import com.ixnotec.demo.http.CloudServices.Recognizer;
import com.ixnotec.demo.http.Configuration;
import com.ixnotec.demo.http.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NLUActivity {
	private final static String TAG = "TAG-NLUActivity";

	/**
	 * Interface object to Recognizer
	 * 
	 */
	private Recognizer mRecognizer = null;
	
	/**
	 * Current recognition state.
	 * See {@link Recognizer.State}
	 */
	private Recognizer.State mState = Recognizer.State.IDLE;
	
	/**
	 * Per-file gate for batchMode: a fresh count-of-one latch is made before each recognize and
	 * counted down on IDLE or on disconnect. Only batchMode assigns it, so in console mode it
	 * stays null and those countdowns are skipped. Counting down twice for one file is harmless
	 * because a latch at zero stays at zero.
	 */
	private CountDownLatch latch;
	/**
	 * Recognizer state listener
	 */
	protected Recognizer.Listener mRecognizerListener = new Recognizer.Listener() {
		@Override
		public void onStateChange(Recognizer.State state) {

			// Recorded before the switch so that toggleReco and consoleMode act on the newest
			// state.
			mState = state;
			Log.d(TAG, "State change: " + state);

			switch (state) {

			case IDLE:
				Log.i(TAG, "IDLE");
				// Any audio-source other than microphone (compared ignoring case, default
				// microphone) means batch mode, where IDLE ends the current file's transaction and
				// releases the batchMode wait.
				if (!mOptions.optString("audio-source", "microphone").equalsIgnoreCase("microphone")) { // batch stuff
					if (latch != null) {
						latch.countDown();
						break;
					}
					Log.i(TAG, "Press enter to start recording ('q' to quit):");
				}
				break;

			case LISTENING:
				Log.i(TAG, "LISTENING");
				break;

			case PROCESSING:
				Log.i( TAG, "PROCESSING" );
				break;

			default:
				break;
			}
		}

		@Override
		public void onEvent(Recognizer.Events event, String value) {

			Log.d(TAG, "Event received: " + event);

			switch (event) {

			case CONNECTING:
				Log.i( TAG, "CONNECTING: " + value );
				break;

			case CONNECTED:
				Log.i( TAG, "CONNECTED: " + value );
				break;

			case DISCONNECTED:
				Log.i( TAG, "DISCONNECTED: " + value );
				if (mRecognizer != null) {
					// Dropping the reference makes the next recognize build a new Recognizer
					// instead of reusing this one.
					mRecognizer = null;
				}
				if (mState == Recognizer.State.PROCESSING) {
					toggleReco();
				}
				// Forced to IDLE so that a later empty console line starts a new recognition
				// rather than stopping or cancelling.
				mState = Recognizer.State.IDLE;
				// batchMode is released on disconnect as well as on IDLE, and whichever comes
				// first ends the wait.
				if (latch != null) {
					latch.countDown();
				}
				
				break;

			case MESSAGE_RECEIVED:
				// Only text that parses as a JSON object goes to processMessage; anything else,
				// including a JSON array, is logged raw.
				if (isJSON(value)) {
					try {
						processMessage(new JSONObject(value));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Log.i( TAG, "MSG RECEIVED: " + value );
				}
				break;

			case CLOSED:
				Log.i( TAG, "CLOSED: " + value );
				if (mRecognizer != null) {
					mRecognizer = null;
				}
				break;

			case ERROR:
				Log.i( TAG, "ERROR: " + value );
				Log.i( "TAG", "Press enter to start recording ('q' to quit):");
				break;

			default:
				break;

			}
		}

	};

	/**
	 * Configuration options
	 */
	private JSONObject mOptions = null;

	
	/**
	 * Treats audio-source as a directory and runs one recognition per matching file, in the order
	 * listFiles returns them, waiting for each to end before starting the next.
	 */
	private void batchMode () {
		final String path = mOptions.optString( "audio-source" );
		Log.d( TAG, path );
		File dir = new File( path );
		FilenameFilter fileNameFilter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				Log.d( TAG, filename );
				// A dot after the first character is required, so names such as .pcm with no stem,
				// or with no dot at all, are rejected. With adpcm-encoded true only .adpcm
				// matches; otherwise .pcm and .raw match, ignoring case. For example, take1.RAW
				// passes when adpcm-encoded is false.
				if (filename.lastIndexOf('.') > 0) {
					int lastIndex = filename.lastIndexOf('.');
					String ext =  filename.substring(lastIndex);
					
					if ( mOptions.optBoolean( "adpcm-encoded", false ) && ext.equalsIgnoreCase(".adpcm"))
						return true;
					else if ( !mOptions.optBoolean( "adpcm-encoded", false ) && (ext.equalsIgnoreCase(".pcm") || ext.equalsIgnoreCase( ".raw") ))
						return true;
				}
				return false;
			}
			
		};

		File files[] = dir.listFiles(fileNameFilter);
		// listFiles gives null when the path is not a readable directory, so the path itself is
		// used as one audio file without the extension filter.
		if (files == null) {
			files = new File[1];
			files[0] = new File( path );
		}
		if (files != null) {
			Log.d( TAG, "directory listing length: " + files.length );
			for (File file : files) {
			    Log.i( TAG, "Processing audio file: " + file.getAbsolutePath() );
			    try {
		            // recognize reads source-file-path from mOptions, so the path must be stored
		            // before the call; if storing fails, the file is skipped.
		            mOptions.put( "source-file-path", file.getPath() );
		        }
		        catch( JSONException e ) {
		        	Log.e( TAG, e.getMessage() );
		            e.printStackTrace();
		            continue;
		        }
			    // Created before recognize so that a countdown from this file's transaction lands
			    // on the latch being awaited.
			    latch = new CountDownLatch(1);
		        recognize();
		        try {
					// Waits at most the transaction timeout plus 5 s, for example the default
					// 30000 + 5000 = 35000 ms. The await result is not checked, so a file that
					// times out is followed by the next one. The 500 ms wait on this object's
					// monitor pauses before the next file.
					latch.await(mOptions.optInt("txn-timeout", 30*1000) + 5*1000, TimeUnit.MILLISECONDS);
					synchronized(this) {
						try {
							this.wait(500L);
						} catch (InterruptedException e) {
							Log.e( TAG, e.getMessage() );
							e.printStackTrace();
						}
					}
				} catch (InterruptedException e) {
					Log.e( TAG, e.getMessage() );
					e.printStackTrace();
				}
			}
			
		}		
	}
	
	/**
	 * Blocks on standard input until q or the end of input, and each empty line moves recognition
	 * one step through toggleReco.
	 */
	private void consoleMode () {
		Log.i( TAG, "Press enter to start capturing audio. (q <enter> to quit)" );
		
		BufferedReader br = new BufferedReader( new InputStreamReader ( System.in ) );
		String command = null;
		while (true) {
			command = null;
			try {
				// Only an empty line toggles recognition; "q" or the end of input quits. Other
				// input is ignored.
				command = br.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// An IOException also lands here, because command stays null. Before leaving, an open
			// capture is stopped and a pending recognition is cancelled.
			if (command == null || command.equalsIgnoreCase("q") ) {
				if ( mState == Recognizer.State.LISTENING ) {
					stopRecording();
				}
				if ( mState == Recognizer.State.PROCESSING ) {
					cancel();
				}
				Log.i( TAG, "Shutting down..." );
				break;
			}

			if (command.length() == 0) {
				toggleReco();
			} 
		}
	}
	
	/**
	 * Reco startup
	 */
	public void start( JSONObject options ) {
		// Must be set first, because both modes and the listener's IDLE branch read mOptions.
		this.mOptions = options;
		if (mOptions.optString("audio-source", "microphone").equalsIgnoreCase("microphone")) {
			consoleMode();
		} else {
			batchMode();
		}
	}

	/**
	 * Acts on the last state the listener reported: IDLE starts a recognition, LISTENING stops
	 * capture, and PROCESSING cancels. Any other state does nothing.
	 */
	protected void toggleReco() {
		switch (mState) {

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
			break;
		}
	}
	/**
	 * Call recognize on the Recognizer
	 */
	protected void recognize() {
		try {
			if (mRecognizer == null) {
				Log.d(TAG, "Need to initialize Recognizer");
				mRecognizer  = new Recognizer();
			}
			else {
				Log.d(TAG, "Recognizer already initialized...reusing.");
			}

			// Options is an inner class, so it is created from the recognizer instance.
			Recognizer.Options _options = mRecognizer.new Options();
			
			_options.setLanguage( mOptions.optString( "language", "eng-USA" ) );
			_options.setContextTag( mOptions.optString( "mixnlu-model" , Configuration.CONTEXT_TAG ) );
			_options.setProgressiveResults( mOptions.optBoolean( "word-by-word-streaming", false ) );
			_options.setEncodeToOpus( mOptions.optBoolean( "opus-encoded", false ) );
			_options.setUseAdpcm( mOptions.optBoolean( "adpcm-encoded", false ) );
			_options.setUseHighNibbleFirst( mOptions.optBoolean( "high-nibble-first", true ) );
			_options.setSource( ( mOptions.optString( "audio-source", "microphone" ).equalsIgnoreCase( "microphone") ) ? AudioRecorder.Source.microphone : AudioRecorder.Source.file );
			// opus-encoded takes precedence over adpcm-encoded, and PCM is used when neither is
			// set. With both true, the codec is OPUS while UseAdpcm remains set.
			_options.setCodec( ( _options.isEncodeToOpus() ) ? AudioRecorder.Codecs.OPUS : 
								( _options.isUseAdpcm() ) ? AudioRecorder.Codecs.IMA_ADPCM : AudioRecorder.Codecs.PCM);
			// optString gives an empty string for a missing key, so absent paths arrive here
			// empty.
			_options.setSavedAudioPath( mOptions.optString( "saved-audio-path" ) );
			_options.setSourceFilePath( mOptions.optString( "source-file-path" ) );
			_options.setEndpointingEnabled( !mOptions.optBoolean( "disable-start-of-speech-detection", false ) );
			_options.setDeviceModel( mOptions.optString( "device-model", System.getProperty("os.arch") ) );

			// Transaction timeout
			
			if (mOptions.has("txn-timeout")) {
				// The timeout is read through its string form, so a value that is not a whole
				// number, such as 2.5, throws NumberFormatException. The catch below only prints
				// it, and this call starts no recognition.
				_options.setTrxnTimeout(Integer.valueOf(mOptions
						.optString("txn-timeout")));
			}

			if (mOptions.has("wake-up-phrase")) {
				_options.setWakeUpPhrase(mOptions.optString("wake-up-phrase", null));
			}

			mRecognizer.recognize( _options, mRecognizerListener );
        
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Tell Recognizer to stop recording
	 */
	protected void stopRecording() {
		// Does nothing once the recognizer has been dropped after a disconnect or close.
		if (mRecognizer != null) {
			mRecognizer.stopListening();
		}
	}

	/**
	 * Cancel recognition
	 */
	protected void cancel() {
		if (mRecognizer != null) {
			mRecognizer.cancelRecognition();
		}
	}
	
	/**
	 * Dispatches on the message field, compared ignoring case. The checks are separate, but each
	 * compares the same string, so at most one branch runs. A missing required key such as
	 * session_id, result_format or transcriptions throws into the catch, which logs the whole
	 * message.
	 */
	protected void processMessage( JSONObject msg ) {
        try {
            if( msg.has( "message" ) ) {
                String type = msg.getString( "message" );
                
                if( type.equalsIgnoreCase( "connected" ) ) 
                    Log.i( TAG, "Session Id: " + msg.getString( "session_id" ) );
                
                if( type.equalsIgnoreCase( "query_error" ) ) 
                    Log.i( TAG, "Query Error: " + msg.getString( "reason" ) );
                
                if( type.equalsIgnoreCase( "query_response" ) ) {
                    // final_response must be present as an integer; otherwise getInt throws and
                    // the catch logs the message.
                    msg.getInt( "final_response" );
                    String resultFormat = msg.getString( "result_format" );
                    // Only labels the transcription log line, and is empty when the key is absent.
                    String responseType = msg.optString( "cadence_regulatable_result" );
                    String resultType = "nlu_interpretation_results";
                    
                    if( resultFormat.equalsIgnoreCase( "rec_text_results" ) ) {

                        JSONArray results = msg.optJSONArray( "transcriptions" );
                        // Only the first transcription is logged. An empty array makes get throw,
                        // and the message falls to the catch.
                        Log.i( TAG, responseType + ": " + results.get( 0 ) );
                    
                    }
                    else if( resultFormat.equalsIgnoreCase( "empty_final_response" ) ) {
                        Log.i( TAG, "No recognition results due to poor audio." ); 
                    }
                    
                    else if( resultFormat.equals( "nlu_interpretation_results" ) ) {
                        
                        // This format is matched case-sensitively, unlike the others, and the
                        // interpretations array under payload is printed with an indent of 4.
                        Log.i( TAG, "Interpretation Response: \n" + msg.optJSONObject( resultType )
                                .getJSONObject( "payload" ).getJSONArray( "interpretations" ).toString( 4 ) );
                    }

                    else { 
                        Log.e( TAG, "Unknown Result Format: " + resultFormat );
                        Log.e( TAG, "\n" + msg.toString( 4 ) );
                    }
                }
                
                if(  type.equalsIgnoreCase( "query_end" ) ) 
                    Log.i( TAG, "Query End: " + msg.getString( "transaction_id" ) );
                
                if( type.equalsIgnoreCase( "disconnect" ) ) 
                    Log.i( TAG, "Disconnect: " + msg.optString( "reason", "<no reason provided>" ) );
            }
            else {
                // A message without a message field is logged whole.
                Log.i( TAG, msg.toString( 4 ) );
            }
        }
        catch( Exception e ) {
            Log.e( TAG, e.getMessage() );
            Log.e( TAG, e.getMessage() );
            try {
                Log.e( TAG, msg.toString( 4 ) );
            }
            catch( JSONException e1 ) {
                e1.printStackTrace();
            }
        }
    }

	/**
	 * Returns true only when the text parses as a JSON object; arrays, bare values and malformed
	 * text give false.
	 */
	private boolean isJSON( String json ) {
	    try {
	    	new JSONObject( json );
	    } catch( JSONException ex ) {
	        return false;
	    }
	    return true;
	}
	
}
