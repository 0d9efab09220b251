/*
 * Sends one user-profile-reset command over an HTTP interface client and blocks the caller until
 * that exchange is over, then logs how long each stage took. reset() checks its arguments, starts
 * a worker thread and waits on a one-count latch. The worker either connects, so that the client's
 * onConnected callback sends the request, or reuses an open connection and sends it directly.
 * onQueryEnd, onError, or a failure while connecting or sending headers releases the latch.
 * Latency markers set by the worker and the callbacks along the way feed the printed table and the
 * LogData summary written after the wait.
 */
package com.ixnotec.demo.http.CloudServices;

import com.ixnotec.demo.http.Configuration;
import com.ixnotec.demo.http.HttpInterfaceClient;
import com.ixnotec.demo.http.util.LatencyMonitor;
import com.ixnotec.demo.http.util.Log;
import com.ixnotec.demo.http.util.LogData;
import com.ixnotec.demo.http.util.UserIDManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class UserProfileResetter {
	private static final String TAG = "TAG-UserProfileResetter";

	// Default request values
	static class Defaults {
	
		/**
		 * Static and non-final, so a change here affects every instance; sendQueryBegin copies
		 * these values into the request JSON.
		 */
		public static String appName = "Nuance Java Sample HTTP App";
		public static String appVersion = "1.0";
		public static String carrier = "unknown";
		public static String network = "wifi";
		public static String locale = "USA";
		public static String organizationId = "Nuance";
		public static String audioSource = "SpeakerAndMicrophone";
		public static String language = "eng-USA";
		
		/**
		 * Read from Configuration once, when the class is initialized; in the shown code it is
		 * only logged by the constructor.
		 */
		public static final String DeviceId = Configuration.uid;
		/**
		 * Copied into each Options as its starting timeout.
		 */
		public static int trxnTimeout = 6000;
	}

	/**
	 * Inner (non-static) class, so it needs an enclosing instance, for example resetter.new
	 * Options(); sendQueryBegin reads its language and deviceModel fields directly.
	 */
	public class Options {
		protected String language = Defaults.language;
		/**
		 * Defaults to the JVM's os.arch property, for example "amd64".
		 */
		protected String deviceModel = System.getProperty("os.arch");
        protected int trxnTimeout = Defaults.trxnTimeout;
		
		public String getLanguage() {
			return language;
		}
		public void setLanguage(String language) {
			this.language = language;
		}
	   public String getDeviceModel() {
	    	return deviceModel;
	    }
	   public void setDeviceModel(String model) {
	    	deviceModel = model;
	    }
	 
	   /**
	    * Takes an Integer that is unboxed on assignment, so passing null throws
	    * NullPointerException.
	    */
	   public void setTrxnTimeout(Integer trxnTimeout) {
		   this.trxnTimeout = trxnTimeout;
	   }
	}
	
	// Session states
	public enum State {
		/**
		 * PROCESSING is reported once connected, and IDLE after a query end or an error.
		 */
		IDLE, PROCESSING
	}
	
	// State machine events
	public enum Events {
		CONNECTING, CONNECTED, DISCONNECTED, MESSAGE_RECEIVED, CLOSED, ERROR,
	}
	
	/**
	 * Callbacks arrive on the worker thread or on the HTTP client's threads, not on the thread
	 * that called reset().
	 */
	public interface Listener {
		public void onStateChange(State state);
		public void onEvent(Events event, String msg);
	}

	// Runs the profile reset on a worker thread
	private class UserProfileResetterTask extends Thread {

		/**
		 * With no usable connection, the send continues later in onConnected; on reuse, connecting
		 * and connected are marked back to back, so timeToConnect comes out close to zero.
		 */
		@Override
		public void run() {
			Log.d(TAG, "Starting profile reset");

		    mLatencyMonitor.setMarker("start");

		    if (mHttpInterfaceClient == null || !mHttpInterfaceClient.isConnected()) {
		        connectToServer();
		    }
		    else {
			    mLatencyMonitor.setMarker("connecting");
			    mLatencyMonitor.setMarker("connected");
		    	sendCommands();
		    }

		    Log.d(TAG, "profile reset complete");
		}
	}
	
	
	/**
	 * Only logs the device id; no connection is opened until reset() runs.
	 */
	public UserProfileResetter() throws Exception  {
	    Log.d(TAG, "Device Id: " + Defaults.DeviceId);
	}

	/**
	 * Options is stored before validation, so null options fail with a NullPointerException from
	 * getLanguage() after the listener check. A language of "   " is rejected because it is
	 * trimmed first. After the wait, the summary is built from marker gaps; for example,
	 * connecting at 0.10 and connected at 0.35 gives timeToConnect 0.25.
	 */
	public void reset(Options options, Listener listener) throws Exception {
		mProfileResetterOptions = options;
		if (listener == null) {
			Log.e(TAG, "ERROR: Null listener provided to Vocalizer!");
			throw new Exception("ERROR: Null listener provided to Vocalizer!");
		}
		else if (options.getLanguage() == null || options.getLanguage().trim().isEmpty()) {
			Log.e(TAG, "ERROR: No language provided to UserProfileResetter!");
			throw new Exception("ERROR: No language provided to UserProfileResetter!");
		}
		else {
			mProfileResetListener = listener;

		    UserProfileResetterTask task;
			
			// Set synchronization latch
			task = new UserProfileResetterTask();
	    	// The latch is created before the thread starts because sendCommands sends nothing
	    	// while it is null, and every release path counts it down.
	    	mCountDownLatch = new CountDownLatch(1);
	
	    	mLatencyMonitor.reset();
			task.start();

		    // Block until the latch is released
	    	try {
				// If the wait is interrupted, the stack trace is printed and the summary is still
				// computed, possibly with markers not yet set.
				mCountDownLatch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	
			mLatencyMonitor.stop();
			
			// Display latency markers
			showLatencyMarkers();
	
			// Log summary
			mLogData.timeToConnect = mLatencyMonitor.calculateDistanceBetweenMarkers("connecting", "connected");
			mLogData.timeToFirstResponse = mLatencyMonitor.calculateDistanceBetweenMarkers("transaction_begin", "initial_response");
		    mLogData.timeToFinalResponse = mLatencyMonitor.calculateDistanceBetweenMarkers("transaction_begin", "final_response");
			mLogData.totalTrxnDuration = mLatencyMonitor.calculateDistanceBetweenMarkers("transaction_begin", "transaction_end");
			// Zero because only JSON is sent; no audio is streamed by this code.
			mLogData.audioDuration = 0f;
			mLogData.writeToFile();
		}
	}

	/**
	 * Three decimals, for example 0.25f becomes "0.250"; String.format uses the default locale, so
	 * the decimal separator may be a comma.
	 */
	private String floatToFormattedString(float f) { 
		return String.format("%.3f", f);
	}
	
    /**
     * The first column is measured from start, and the second from the previous marker, except
     * final_response and transaction_end, which are measured from transaction_begin.
     */
    private void showLatencyMarkers() {
        String str = "\n";
        str += "marker\t\t\t\t\tDuration Since T0\tDuration Since Last Marker\n";
        str += "[t0] start\t\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "start")) + "sec\t\t" +
        		floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "start")) + "sec" + "\n";
        str += "[t1] connecting\t\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "connecting")) + "sec\t\t" +
        		floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "connecting")) + "sec" + "\n";
        str += "[t2] connected\t\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "connected")) + "sec\t\t" +
        		floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("connecting", "connected")) + "sec" + "\n";
        str += "[t3] transaction_begin\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "transaction_begin")) + "sec\t\t" +
        		floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("connected", "transaction_begin")) + "sec" + "\n";
        str += "[t4] initial_response\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "initial_response")) + "sec\t\t" +
        		floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("transaction_begin", "initial_response")) + "sec" + "\n";
        str += "[t5] final_response\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "final_response")) + "sec\t\t" +
        		floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("transaction_begin", "final_response")) + "sec (from t3)" + "\n";
        str += "[t6] transaction_end\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "transaction_end")) + "sec\t\t" +
        		floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("transaction_begin", "transaction_end")) + "sec (from t3)" + "\n";
        str += "[t7] stop\t\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "stop")) + "sec\t\t" +
        		floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("transaction_end", "stop")) + "sec" + "\n";
        Log.i(TAG, str);
    }

    /**
     * Creates the client once and reuses it; a successful connect continues through the listener's
     * onOpen and onConnected rather than returning here.
     */
    private void connectToServer() {
        try {
            // Create new HTTP Interface client
		    if (mHttpInterfaceClient == null) {
		        mHttpInterfaceClient = new HttpInterfaceClient(mHttpInterfaceClientListener);
		    }

            // Connect if not already connected
		    if (!mHttpInterfaceClient.isConnected()) {
		        mHttpInterfaceClient.connect();
		    }
        }
        catch (Exception e) {
        	Log.d(TAG, e.getMessage());
        	e.printStackTrace();
        	
        	// Releasing the latch lets reset() return even though the connection failed; the
        	// listener gets no ERROR event on this path.
        	if (mCountDownLatch != null) {
        		mCountDownLatch.countDown();
        	}
        }
    }

    /**
     * The order is fixed: HTTP headers, then the JSON request part, then the closing sendMessage,
     * with transaction_begin marked just before the headers.
     */
    private void sendCommands() {
        // Send commands in one shot
	    if (mCountDownLatch != null) {
		    mLatencyMonitor.setMarker("transaction_begin");
	        sendHeaders();
	        sendQueryBegin();
	        sendQueryEnd();
	    }
    }

    private void sendHeaders() {
        try {
        	ArrayList<String> headers = new ArrayList<String>();
        	
        	// A chunked HTTP/1.1 POST; the multipart boundary comes from the client instance.
        	headers.add("POST /NmspServlet/ HTTP/1.1");
        	headers.add("Host: " + Configuration.SERVER_HOST);
        	headers.add("Connection: Keep-Alive");
        	headers.add("Keep-Alive: timeout=100");
        	// The agent string is the file name of the jar or directory the Recognizer class was
        	// loaded from, for example "/opt/app/demo.jar" gives "demo.jar".
        	headers.add("User-Agent: " + new File(Recognizer.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getName());
        	headers.add("Transfer-Encoding: chunked");
        	headers.add("Content-Type: multipart/form-data; boundary=" + mHttpInterfaceClient.getBoundary());
        	
        	Log.d(TAG, headers.toString());
        	mHttpInterfaceClient.sendHeaders(headers);
        }
        catch(Exception e) {
        	// Reported through the listener, and reset() is released: no query end will come.
        	mProfileResetListener.onEvent(Events.ERROR, e.getMessage());
        	if (mCountDownLatch != null) {
        		mCountDownLatch.countDown();
        	}
        }
    }
    
    private void sendQueryBegin() {

        try {
        	UserIDManager.createUserIDManager().initUserID();
        	//define commands for user profile reset here

        	String cmdName = "NVC_RESET_USER_PROFILE_CMD";
     	    // The same codec name is sent for both input and output.
     	    String codec = "PCM_16_16K";

            JSONObject keyValuePairs = new JSONObject();
            JSONObject cmdDict = new JSONObject();


            keyValuePairs.put("appId", Configuration.APP_ID);
            keyValuePairs.put("appKey", Configuration.APP_KEY);
            // The user id comes from UserIDManager rather than from Defaults.DeviceId.
            keyValuePairs.put("uId", UserIDManager.createUserIDManager().initUserID());
            keyValuePairs.put("inCodec", codec); // pcm 16khz
            keyValuePairs.put("outCodec", codec); // pcm 16khz
            keyValuePairs.put("cmdName", cmdName);
            keyValuePairs.put("appName", Defaults.appName);
            keyValuePairs.put("appVersion", Defaults.appVersion);
            keyValuePairs.put("language", mProfileResetterOptions.language);
            keyValuePairs.put("carrier", Defaults.carrier);
            keyValuePairs.put("deviceModel", mProfileResetterOptions.deviceModel);

            // setup cmdDict
          	cmdDict.put("dictation_language", mProfileResetterOptions.language);
          	cmdDict.put("locale", Defaults.locale);
           	cmdDict.put("application_name", Defaults.appName);
          	cmdDict.put("organization_id", Defaults.organizationId);  
           	cmdDict.put("phone_OS", System.getProperty("os.name"));
           	cmdDict.put("phone_network",Defaults.network);
           	cmdDict.put("audio_source",Defaults.audioSource);
           	cmdDict.put("location", "");
           	cmdDict.put("ui_language", mProfileResetterOptions.language);
        	cmdDict.put("phone_submodel", System.getProperty("os.version"));  
        	cmdDict.put("application_state_id","0");
          	keyValuePairs.put("cmdDict", cmdDict);

          	ArrayList<String> headers = new ArrayList<String>();
          	
          	// This multipart part carries the whole JSON request under the name RequestData.
          	headers.add("Content-Disposition: form-data; name=\"RequestData\"");
          	headers.add("Content-Type: application/json; charset=utf-8");
          	headers.add("Content-Transfer-Encoding: 8bit");
          	
          	Log.d(TAG, headers.toString());
          	// Log a copy with the app key masked
          	JSONObject loggedPairs = new JSONObject(keyValuePairs.toString());
          	loggedPairs.put("appKey", "***");
          	Log.d(TAG, loggedPairs.toString(4));
          	
        	mHttpInterfaceClient.sendMessage(headers, keyValuePairs);
        }
        catch(Exception e) {
        	mProfileResetListener.onEvent(Events.ERROR, e.getMessage());
        }
    }

    /**
     * The no-argument sendMessage follows the request part; failures only reach the listener as
     * ERROR.
     */
    private void sendQueryEnd() {
        try {
        	mHttpInterfaceClient.sendMessage();
        }
        catch(Exception e) {
        	mProfileResetListener.onEvent(Events.ERROR, e.getMessage());
        }
    }

    /**
     * An anonymous listener bound to this instance at construction; it reads the fields below at
     * call time, so their later declaration does not matter.
     */
    private final HttpInterfaceClient.Listener mHttpInterfaceClientListener = new HttpInterfaceClient.Listener() {

        @Override
        public void onOpen() {
		    mLatencyMonitor.setMarker("connecting");
			mProfileResetListener.onEvent(Events.CONNECTING, "Connecting to HTTP Interface");
        }

        @Override
        public void onConnected() {
		    mLatencyMonitor.setMarker("connected");
			Log.d(TAG, "Connected to HTTP Interface");
			mProfileResetListener.onEvent(Events.CONNECTED, "Connected to HTTP Interface");
			mProfileResetListener.onStateChange(State.PROCESSING);
		    sendCommands();
        }

        @Override
        public void onDisconnected() {
			Log.d(TAG, "Disconnected from HTTP Interface");
			mProfileResetListener.onEvent(Events.DISCONNECTED, "Disconnected from HTTP Interface");
        }

        @Override
        public void onClose() {
			Log.d(TAG, "HTTP Interface Connection closed");
			mProfileResetListener.onEvent(Events.CLOSED, "HTTP Interface Connection closed");
        }

        // Releasing the latch unblocks reset(), which still computes and writes the summary from
        // whatever markers exist.
        @Override
        public void onError(String error) {
			Log.d(TAG, "HTTP Interface error: " + error);
			mProfileResetListener.onEvent(Events.ERROR, error);
			mProfileResetListener.onStateChange(State.IDLE);
        	if (mCountDownLatch != null) {
        		mCountDownLatch.countDown();
        	}
        }

		@Override
		public void onQueryResponse(JSONObject msg) {
			try {
				// A result of -1 means the marker is unset, so only the first of query response,
				// retry or error sets initial_response.
				if (mLatencyMonitor.getMarker("initial_response") == -1) {
				    mLatencyMonitor.setMarker("initial_response");
				}
				// A message without this key throws JSONException, which is caught below, so the
				// listener never sees that message.
				mLogData.sessionId = msg.getString("NMAS_PRFX_SESSION_ID");
				Log.d(TAG, "Query Response [" + "session id = " + msg.getString("NMAS_PRFX_SESSION_ID") + "]");
				msg.put("message", "query_response");  // simulate JSON field for UI
				Log.d(TAG, "Received QueryResponse: " + msg.toString(4));
				mProfileResetListener.onEvent(Events.MESSAGE_RECEIVED, msg.toString(4));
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
				Log.d(TAG, "Query Retry [" + "session id = " + msg.getString("NMAS_PRFX_SESSION_ID") + "]");
				// Retries read "reason" while errors read "Description"; if the key is missing,
				// the event is not forwarded.
				Log.d(TAG, "Query Error: " + msg.getString("reason"));
				Log.d(TAG, "Received QueryRetry: " + msg.toString(4));
				msg.put("message", "query_retry");  // simulate JSON field for UI
				mProfileResetListener.onEvent(Events.MESSAGE_RECEIVED, msg.toString(4));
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
				Log.d(TAG, "Query Error [" + "session id = " + msg.getString("NMAS_PRFX_SESSION_ID") + "]");
				Log.d(TAG, "Query Error: " + msg.getString("Description"));
				Log.d(TAG, "Received QueryError: " + msg.toString(4));
				msg.put("message", "query_error");  // simulate JSON field for UI
				mProfileResetListener.onEvent(Events.MESSAGE_RECEIVED, msg.toString(4));
			}
	    	catch (Exception e) {
	    		e.printStackTrace();
	    	}
		}

		@Override
		public void onQueryEnd() {
			Log.d(TAG, "Query ended");
		    mLatencyMonitor.setMarker("final_response");
		    mLatencyMonitor.setMarker("transaction_end");
		    if (mCountDownLatch != null) {
		    	mCountDownLatch.countDown();
		    }
			mProfileResetListener.onStateChange(State.IDLE);
		}

		@Override
		public void onMessage(ByteBuffer msg) {
        	mProfileResetListener.onEvent(Events.MESSAGE_RECEIVED, "audio received");
		}
    };

    /**
     * Set by each reset() call and read from the worker and the client callbacks.
     */
    private Options mProfileResetterOptions = null;
    private Listener mProfileResetListener = null;
    /**
     * Kept between calls so a later reset() can reuse an open connection.
     */
    private HttpInterfaceClient mHttpInterfaceClient = null;
	private CountDownLatch mCountDownLatch = null;  // so reset method can block until processing completes
	/**
	 * One monitor for the object's lifetime; reset() clears it before each run.
	 */
	private LatencyMonitor mLatencyMonitor = new LatencyMonitor();
	/**
	 * Reused across runs; sessionId holds the id from the last query message received.
	 */
	private LogData mLogData = new LogData();

}
