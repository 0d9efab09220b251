/*
 * Turns text into speech by sending one multipart, chunked POST through an HTTP interface client,
 * saving the returned PCM audio to a file and to a memory buffer, then playing the buffered audio.
 * speakString checks its input, opens the output file, creates a player and starts a worker
 * thread, then blocks on a one-count latch. The worker either connects, so that the client's
 * onConnected callback sends the request, or reuses a live connection and sends at once: headers,
 * request data, the text parameter, then the query end. The latch is released when playback stops
 * or fails, on disconnection, on some errors, or when no audio arrived. After that, latency
 * markers are logged and saved.
 */
package com.ixnotec.demo.http.CloudServices;

import com.ixnotec.demo.http.Audio.AudioPlayer;
import com.ixnotec.demo.http.Configuration;
import com.ixnotec.demo.http.HttpInterfaceClient;
import com.ixnotec.demo.http.util.LatencyMonitor;
import com.ixnotec.demo.http.util.Log;
import com.ixnotec.demo.http.util.LogData;
import com.ixnotec.demo.http.util.UserIDManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	This class implements a Text to Speech (TTS) client that converts text 
 *	into spoken audio through the HTTP interface.
 */
@SuppressWarnings("all")
public class Vocalizer {
	private static final String TAG = "TAG-" + Vocalizer.class.getSimpleName();
	

	/**
	 * Reported through Listener.onEvent with a message; ERROR covers transport errors, query
	 * retries, query errors and header send failures.
	 */
	public enum Events {
		CONNECTING, CONNECTED, DISCONNECTED, MESSAGE_RECEIVED, PLAYING_STARTED, PLAYING_ENDED, AUDIO_RECEIVED, CLOSED, ERROR
	}
	/**
	 * Reported through onStateChange: PROCESSING once connected, PLAYING when the player starts,
	 * and IDLE on stop, error or empty audio.
	 */
	public enum State {
		IDLE, PLAYING, PROCESSING
	}
	/**
	 * These static values fill the request data and command dictionary in sendQueryBegin; language
	 * and trxnTimeout seed each new Options. The fields are not final, so changing one affects
	 * every later request.
	 */
	static class Defaults {
		/******************
		 * Application properties
		 */
		public static String appName		    = "Nuance Java Sample HTTP App";
		public static String appVersion			= "1.0";
		public static String carrier			= "unknown";
		public static String network			= "wifi";
		public static String locale			    = "USA";
		public static String organizationId		= "Nuance";
		public static String audioSource		= "SpeakerAndMicrophone";
		
		public static String language = "eng-USA";
		/**
		 * Read once from Configuration.uid when the class loads; in this class it is only logged
		 * by the constructor.
		 */
		public static final String DeviceId = Configuration.uid;
		
		public static int trxnTimeout		= 6000;
	}
	
	
	/***************
	 * Options class for Vocalizer
	 * Parameters configuring the synthesis session are defined here
	 */
	public class Options {
		/**
		 * Options is an inner class, so it is created through an existing Vocalizer instance.
		 * speakString needs language or voice to be non-blank, and the default language satisfies
		 * that unless it is cleared.
		 */
		protected String language = Defaults.language;
		private String ttsVoice = null;
		/**
		 * speakString overwrites this with its ttsText argument on every call, so the default is
		 * only a placeholder.
		 */
		protected String ttsText = "Hello World";
		private String ttsGenre = null;
		private boolean useSsml = false;
		/**
		 * Null means the audio file is written in the current working directory.
		 */
		private String savedAudioPath = null;
		/**
		 * Defaults to the JVM's os.arch property and is sent as deviceModel in the request data.
		 */
		private String deviceModel = System.getProperty("os.arch");
		protected int trxnTimeout = Defaults.trxnTimeout;
		
		public String getLanguage()
		{
			return language;
		}
		public void setLanguage(String language)
		{
			this.language = language;
		}
		public String getVoice()
		{
			// getVoice and setVoice are aliases for the ttsVoice accessors; speakString's check
			// goes through getVoice.
			return getTtsVoice();
		}
		public void setVoice(String voice)
		{
			setTtsVoice(voice);
		}
		public String getSavedAudioPath() {
			return savedAudioPath;
		}
		public void setSavedAudioPath(String savedAudioPath) {
			this.savedAudioPath = savedAudioPath;
		}
		public String getDeviceModel() {
			return deviceModel;
		}
		public void setDeviceModel(String deviceModel) {
			this.deviceModel = deviceModel;
		}
		public String getTtsGenre() {
			return ttsGenre;
		}
		public void setTtsGenre(String ttsGenre) {
			this.ttsGenre = ttsGenre;
		}
		public String getTtsVoice() {
			return ttsVoice;
		}
		public void setTtsVoice(String ttsVoice) {
			this.ttsVoice = ttsVoice;
		}
		public boolean isUseSsml() {
			return useSsml;
		}
		public void setUseSsml(boolean useSsml) {
			this.useSsml = useSsml;
		}
	}
	
	/**
	 * Replaced on every speakString call and read afterwards by the worker thread and by every
	 * send method.
	 */
	private Options mVocalizerOptions = null;
	private Listener mVocalizerListener = null;
	private AudioPlayer mPlayer = null;
	/**
	 * Kept across calls so a later request can reuse a live connection. It is set to null after a
	 * server timeout to force a new connection.
	 */
	private HttpInterfaceClient mHttpInterfaceClient = null;
	/**
	 * Holds at most 320000 bytes per speakString call; audio past that is saved to the file but
	 * not played.
	 */
	ByteBuffer audioBuffer;
    /**
     * Opened fresh in each speakString call, written by onMessage, and flushed and closed by
     * speakString after the latch opens.
     */
    private OutputStream ttsFileOutputStream;
	
	/**
	 * A new latch with count one per call; whichever stop path runs first releases speakString,
	 * and extra countDown calls on a zero latch do nothing.
	 */
	private CountDownLatch mCountDownLatch = null;
	private LatencyMonitor mLatencyMonitor = new LatencyMonitor();
	private LogData mLogData = new LogData();
	
	
	/**
	 * Only logs the device id; no connection is made until the first speakString.
	 */
	public Vocalizer() throws Exception {
		Log.d(TAG, "Device Id: " + Defaults.DeviceId);
		
	}
	
	// synthesizes the text, plays it back and blocks until playback has finished
	public void speakString(String ttsText, Options options, Listener listener) throws Exception {
		// The options object gets the text before validation, so it is changed even when an
		// exception follows.
		mVocalizerOptions = options;
		mVocalizerOptions.ttsText = ttsText;
		if (listener == null) {
			Log.e(TAG, "ERROR: Null listener provided to Vocalizer!");
			throw new Exception("ERROR: Null listener provided to Vocalizer!");
		}
		// Fails only when both language and voice are null or blank; either one alone is enough.
		if (((options.getLanguage() == null || options.getLanguage().trim().isEmpty()))
                && (options.getVoice() == null || options.getVoice().trim().isEmpty())) {
			Log.e(TAG, "ERROR: No language or voice provided to Vocalizer!");
			throw new Exception("ERROR: No language or voice provided to Vocalizer!");
		}
		if (ttsText == null || ttsText.trim().isEmpty()) {
			Log.e(TAG, "ERROR: TTS text provided to Vocalizer!");
			throw new Exception("ERROR: No text provided to Vocalizer!");
		}
		
		this.mVocalizerListener = listener;
		// A fresh buffer per call, so audio from an earlier request is never replayed.
		audioBuffer = ByteBuffer.allocate(320000);
		mCountDownLatch = new CountDownLatch(1);
		
		// create a place to store the audio that will be returned
		File dir = (null == options.getSavedAudioPath()) ? new File(".") : new File(options.getSavedAudioPath()); 
		// Seconds resolution: 12345678 ms gives 12345 and the file vocalizer-12345.pcm, so two
		// calls within the same second share a name.
		long unixTime = (System.currentTimeMillis() / 1000L);
		
		try {
		    // getCanonicalPath resolves a relative directory such as "." against the working
		    // directory.
		    final File fout = new File(dir.getCanonicalPath() + File.separator + "vocalizer-" + unixTime + ".pcm");
		    // The directory is rebuilt from the file's canonical parent so mkdirs creates exactly
		    // the directory the file lives in.
		    dir = new File(fout.getParent());
		    Log.d(TAG, "Writing to " + fout.getCanonicalPath());
		    if (!fout.exists()) {
			    dir.mkdirs();
			    fout.createNewFile();
		    }

		    // FileOutputStream truncates an existing file of the same name.
		    ttsFileOutputStream = new FileOutputStream(fout);

		    // The player is created per call and reports back through mPlayerListener, which is
		    // what normally releases the latch.
		    mPlayer = new AudioPlayer(mPlayerListener);
			mLatencyMonitor.reset();
			VocalizerTask task = new VocalizerTask();
			task.start();
			// Waits with no timeout until some path calls countDown on this latch.
			mCountDownLatch.await();
			ttsFileOutputStream.flush();
	        ttsFileOutputStream.close();
	        // A zero-length file, for example when no audio chunk arrived, is removed rather than
	        // left behind.
	        if (fout.length() <= 0) {
	            fout.delete();
	        }
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Sets the stop marker, then logs the table. Each LogData field is the gap between two
		// named markers, e.g. connect time is connecting to connected.
		mLatencyMonitor.stop();
		showLatencyMarkers();
		mLogData.timeToConnect = mLatencyMonitor.calculateDistanceBetweenMarkers("connecting", "connected");
		mLogData.timeToFirstResponse = mLatencyMonitor.calculateDistanceBetweenMarkers("transaction_begin", "initial_response");
		mLogData.timeToFinalResponse = mLatencyMonitor.calculateDistanceBetweenMarkers("transaction_begin", "final_response");
		mLogData.totalTrxnDuration = mLatencyMonitor.calculateDistanceBetweenMarkers("transaction_begin", "transaction_end");
		mLogData.audioDuration = mLatencyMonitor.calculateDistanceBetweenMarkers("audio_playing_begin", "audio_playing_end");
		mLogData.writeToFile();
		
	}
	
	/**
	 * Does nothing before the first speakString, when no player exists yet.
	 */
	public void stopPlaying() {
		if (mPlayer != null) {
			mPlayer.stopPlayer();
		}
	}
	
	/**
	 * Only releases the latch so speakString can return; the connection and the player are not
	 * touched here.
	 */
	public void cancelSynthesis() {
		stopVocalizer();
	}
	
	/*
	 * This private inner class uses a thread to connect and send the commands
	 * so that speakString can wait on the latch.
	 */
	private class VocalizerTask extends Thread {
	    @Override
	    public void run() {
	    	Log.d(TAG, "Starting speech synthesis");
	    	// The start marker is t0 for every figure in the latency table.
	    	mLatencyMonitor.setMarker("start");
			// On the connect path the request is sent later from onConnected; on a reused
			// connection both connect markers are set together, so connect time comes out near
			// zero.
			if (mHttpInterfaceClient == null || (false == mHttpInterfaceClient.isConnected())) {
				connectToServer();
				
			} else {
				mLatencyMonitor.setMarker("connecting");
				mLatencyMonitor.setMarker("connected");
				sendCommands();
			}
	        
			// Logged once connect or sendCommands returns; audio, playback and the latch release
			// come later through the callbacks.
			Log.d(TAG, "Speech synthesis complete");
	    }
	}	
	private String floatToFormattedString(float floatvar) {
		   // Three decimals in the default locale, e.g. 1.23456f becomes "1.235".
		   return (String.format("%.3f",floatvar));
		}
	private void showLatencyMarkers() {
		// Each row shows the time since start and the time since a reference marker, usually the
		// previous one; t5 and t6 are both measured from t3.
		String msg = "\n";
		msg += "marker\t\t\t\t\tDuration Since T0\tDuration Since Last Marker\n";
		
		msg += "[t0] start\t\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "start")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "start")) + "sec" + "\n";
		msg += "[t1] connecting\t\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "connecting")) +  "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "connecting")) + "sec" + "\n";
		msg += "[t2] connected\t\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "connected")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("connecting", "connected")) + "sec" + "\n";
		msg += "[t3] transaction_begin\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "transaction_begin")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("connected", "transaction_begin")) + "sec" + "\n";
		msg += "[t4] initial_response\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "initial_response")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("transaction_begin", "initial_response")) + "sec" + "\n";
		msg += "[t5] final_response\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "final_response")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("transaction_begin", "final_response")) + "sec (from t3)" + "\n";
		msg += "[t6] transaction_end\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "transaction_end")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("transaction_begin", "transaction_end")) + "sec (from t3)" + "\n";
		msg += "[t7] audio_playing_begin\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "audio_playing_begin")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("transaction_end", "audio_playing_begin")) + "sec" + "\n";
		msg += "[t8] audio_playing_end\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "audio_playing_end")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("audio_playing_begin", "audio_playing_end")) + "sec" + "\n";
		msg += "[t9] stop\t\t\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("start", "stop")) + "sec\t\t" + floatToFormattedString(mLatencyMonitor.calculateDistanceBetweenMarkers("audio_playing_end", "stop")) + "sec" + "\n";
		Log.i(TAG, msg);
		
	}
	private String wrapTextAsSsml() {
		// Builds a speak element with the option language as xml:lang and wraps the text in a
		// voice element only when a voice is set. With language eng-USA, no voice and text "Hi",
		// the body ends in ">Hi </speak>". The text goes in as is, so it can carry its own SSML
		// markup.
		String ssml = "<?xml version=\"1.0\"?> <speak version=\"1.0\" xml:lang=\"" + mVocalizerOptions.language + "\"";
		ssml += " xmlns=\"http://www.w3.org/2001/10/synthesis\"";
		ssml += " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
		ssml += ((mVocalizerOptions.getTtsVoice() != null) ? ("<voice name=\"" + mVocalizerOptions.getTtsVoice() + "\">") : "");
		ssml += mVocalizerOptions.ttsText;
		ssml += ((mVocalizerOptions.getTtsVoice() != null) ? "</voice>" : "");
		ssml += " </speak>";
		return ssml;
	}
	
	private void connectToServer() {
		try
		{
			// Created once with the shared client listener; connect runs only when the client is
			// not already connected.
			if (mHttpInterfaceClient == null) {
				mHttpInterfaceClient = new HttpInterfaceClient(mHttpInterfaceClientListener);
			}
			Log.i(TAG, "WebSocketClient connecting...");
			if (mHttpInterfaceClient.isConnected() == false) {
				mHttpInterfaceClient.connect();
			}
		}
		catch(Exception ex)
		{
			Log.d(TAG, ex.getMessage());
			ex.printStackTrace();
			// A failed connect releases the latch here, since no callback will follow.
			if (mCountDownLatch != null) {
				mCountDownLatch.countDown();
			}
		}
	}
	
	/*
	 *	sendCommands:
	 *		Send the headers and all subsequent parts to the server.
	 */
	private void sendCommands() {
		// The latch is null only before the first speakString. The order is fixed: HTTP headers,
		// the RequestData part, the TEXT_TO_READ part, then the query end.
		if (mCountDownLatch != null) {
			mLatencyMonitor.setMarker("transaction_begin");
			sendHeaders();
			sendQueryBegin();
			sendTextToReadParameter();
			sendQueryEnd();
		}
	}
	
	/*
	 *	sendHeaders:
	 *		Send the headers to the server.  Any failures are reported
	 *		to the listener.
	 */
	private void sendHeaders() {

		try {
			ArrayList<String> headers = new ArrayList<String>();
			// Chunked transfer lets the parts be streamed, and each part is framed by the boundary
			// the client supplies in the Content-Type header.
			headers.add("POST /NmspServlet/ HTTP/1.1");
			headers.add("Host: "+Configuration.SERVER_HOST);
			headers.add("Connection: Keep-Alive");
			headers.add("Keep-Alive: timeout=100");
			// The agent string is the file name of the jar or directory the Recognizer class was
			// loaded from.
			headers.add("User-Agent: "+new File(Recognizer.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getName());
			headers.add("Transfer-Encoding: chunked");
			headers.add("Content-Type: multipart/form-data; boundary="+mHttpInterfaceClient.getBoundary());
			mHttpInterfaceClient.sendHeaders(headers);
			
		} catch(Exception ex) {
			mVocalizerListener.onEvent(Events.ERROR, ex.getMessage());
			// sendCommands still calls the remaining send methods after this returns.
			stopVocalizer(); // no query end will come
		}
	}
	
	/*
	 *	sendTextToReadParameter:
	 *		Build the TEXT_TO_READ parameter and write it out to the server.
	 */
	private void sendTextToReadParameter() {
		try {
			JSONObject json = new JSONObject();
			// When useSsml is set, tts_type is "ssml" and the input is the wrapped document;
			// otherwise the raw text is sent. tts_genre is added only when set.
			json.put("tts_type", mVocalizerOptions.isUseSsml() ? "ssml" : "text");
			json.put("tts_input", (mVocalizerOptions.isUseSsml() ? wrapTextAsSsml() : mVocalizerOptions.ttsText));
			if (mVocalizerOptions.getTtsGenre() != null) {
				json.put("tts_genre", mVocalizerOptions.getTtsGenre());
			}
			
			ArrayList<String> headers = new ArrayList<String>();
			headers.add("Content-Disposition: form-data; name=\"TtsParameter\";paramName=\"TEXT_TO_READ\"");
			headers.add("Content-Type: application/json; charset=utf-8");
			headers.add("Content-Transfer-Encoding: 8bit");
			
			Log.d(TAG, headers.toString());
			Log.d(TAG, json.toString(4));
			
			mHttpInterfaceClient.sendMessage(headers, json);
		} catch (JSONException e) {
			// A JSON failure is only printed, so this part is not sent and no error event is
			// raised.
			e.printStackTrace();
		}
	}
	
	/*
	 *	sendQueryBegin:
	 *		Build the request data for the TTS command and write it out
	 *      to the server.
	 */
	private void sendQueryBegin() {
		try {
			UserIDManager.createUserIDManager().initUserID();
			String cmdName = "NVC_TTS_CMD";
			// The same codec name is used for input and output; the returned audio is written
			// unchanged to the .pcm file.
			String codec = "PCM_16_16K";
			JSONObject json = new JSONObject();
			JSONObject cmdDict = new JSONObject();
			
			json.put("appId", Configuration.APP_ID);
			json.put("appKey", Configuration.APP_KEY);
			json.put("uId", UserIDManager.createUserIDManager().initUserID());
			json.put("inCodec", codec);
			json.put("outCodec", codec);
			json.put("cmdName", cmdName);
			
			json.put("appName", Defaults.appName);
			json.put("appVersion", Defaults.appVersion);
			json.put("language", mVocalizerOptions.language);
			json.put("carrier", Defaults.carrier);
			json.put("deviceModel", mVocalizerOptions.deviceModel);
			
			// Voice and language go into the command dictionary only when non-null, so the server
			// receives either one or both.
			if (mVocalizerOptions.ttsVoice != null) {
				cmdDict.put("tts_voice", mVocalizerOptions.ttsVoice);
			}
			
			if (mVocalizerOptions.language != null) {
				cmdDict.put("tts_language", mVocalizerOptions.language);
			}
			
			cmdDict.put("locale", Defaults.locale);
			cmdDict.put("application_name", Defaults.appName);
			cmdDict.put("organization_id", Defaults.organizationId);
			cmdDict.put("phone_OS", System.getProperty("os.name"));
			cmdDict.put("phone_network", Defaults.network);
			cmdDict.put("audio_source", Defaults.audioSource);
			cmdDict.put("location", "");
			cmdDict.put("ui_language", mVocalizerOptions.language);
			cmdDict.put("phone_submodel", System.getProperty("os.version"));
			cmdDict.put("application_state_id", "0");
			json.put("cmdDict", cmdDict);
			
			ArrayList<String> headers = new ArrayList<String>();
			headers.add("Content-Disposition: form-data; name=\"RequestData\"");
			headers.add("Content-Type: application/json; charset=utf-8");
			headers.add("Content-Transfer-Encoding: 8bit");
			
			Log.d(TAG, headers.toString());
			// mask the application key before logging the request
			JSONObject loggedJson = new JSONObject(json.toString());
			loggedJson.put("appKey", "****");
			Log.d(TAG, loggedJson.toString(4));
			
			mHttpInterfaceClient.sendMessage(headers, json);
		} catch (Exception ex) {
			
			// Only an event is raised here; the latch is not released by this path.
			mVocalizerListener.onEvent(Events.ERROR, ex.getMessage());
		}
	}
	
	/*
	 *	sendQueryEnd:
	 *		Sends the end of the request to the server.
	 */
	private void sendQueryEnd() {
		try {
			// The no-argument sendMessage closes the multipart request, after which the server
			// answers with audio and a query end.
			mHttpInterfaceClient.sendMessage();
		} catch (Exception ex) {
			mVocalizerListener.onEvent(Events.ERROR, ex.getMessage());
		}
	}
	
	/*
	 *	stopVocalizer:
	 *		Unlocks the mCountDownLatch so speakString returns.
	 */
	private void stopVocalizer() {
		if (mCountDownLatch != null) {
			// Can run more than once per request, for example on an error and then on a
			// disconnect; countDown on a released latch has no effect.
			Log.d(TAG, "Stopping Vocalizer - releasing mCountDownLatch...");
			mCountDownLatch.countDown();
		}
	}
	
	private final HttpInterfaceClient.Listener mHttpInterfaceClientListener = new HttpInterfaceClient.Listener() {
		@Override
		public void onOpen() {
			mLatencyMonitor.setMarker("connecting");
			Log.d(TAG, "Connecting to HTTP Interface");
			mVocalizerListener.onEvent(Events.CONNECTING, "Connecting to HTTP Interface");
		}
		@Override
		public void onConnected() {
			mLatencyMonitor.setMarker("connected");
			Log.d(TAG, "Connected to HTTP Interface");
			mVocalizerListener.onEvent(Events.CONNECTED, "Connected to HTTP Interface");
            mVocalizerListener.onStateChange(State.PROCESSING);
            
			// This is where the connect path sends the request, once the connection is up.
			sendCommands();
		}
		@Override
		public void onDisconnected() {
			Log.d(TAG, "Disconnected from HTTP Interface");
			mVocalizerListener.onEvent(Events.DISCONNECTED, "Disconnected from HTTP Interface");
			// A disconnect always releases speakString, whatever stage the request is in.
			stopVocalizer();
		}
		@Override
		public void onMessage(ByteBuffer msg) {
			
			// A marker value of -1 means unset, so only the first audio chunk sets
			// initial_response.
			if (mLatencyMonitor.getMarker("initial_response") == -1) {
				mLatencyMonitor.setMarker("initial_response");
			}
			Log.d(TAG, "Audio Recieved: " + msg.capacity() + " bytes");
			mVocalizerListener.onEvent(Events.AUDIO_RECEIVED, "Audio received");
			try {
				// The whole backing array goes to the file, while the buffer copy is clipped to
				// the space left: with 319000 bytes buffered, a 4000-byte chunk adds only 1000.
				ttsFileOutputStream.write(msg.array());
				audioBuffer.put(msg.array(), 0, Math.min(msg.array().length, audioBuffer.remaining()));
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		}
		@Override
		public void onClose() {
			Log.d(TAG, "HTTP Interface Connection closed");
			mVocalizerListener.onEvent(Events.CLOSED, "HTTP Interface Connection closed");
		}

		@Override
		public void onError(String ex) {
			Log.e(TAG, "HTTP Interface error: " + ex);
			// Case-insensitive substring match. Only this case drops the client here. It and a
			// connection that failed release speakString; an error the service reports on a
			// live connection leaves the latch to the query end.
			if (ex.toLowerCase().contains("server timedout")) {
				mHttpInterfaceClient = null; //Forces re-connection to the server on the next request
				mVocalizerListener.onEvent(Events.DISCONNECTED, "Disconnected from HTTP Interface");
				stopVocalizer();
			} else if (mHttpInterfaceClient != null && !mHttpInterfaceClient.isConnected()) {
				stopVocalizer(); // no query end will come
			}
			mVocalizerListener.onEvent(Events.ERROR, ex);
            // Every error ends with an IDLE state, whichever branch ran above.
            mVocalizerListener.onStateChange(State.IDLE);
		}
		@Override
		public void onQueryResponse(JSONObject result) {
			try {
				// getString throws when TTSStatus is missing; the exception is only logged, so no
				// event is sent.
				Log.d(TAG, "Query Response: " + result.getString("TTSStatus"));
				mVocalizerListener.onEvent(Events.MESSAGE_RECEIVED, "Query Response: " + result.getString("TTSStatus"));
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
		@Override
		public void onQueryRetry(JSONObject result) {
			try {
				// A retry counts as the first response for latency when no audio came before it.
				if (mLatencyMonitor.getMarker("initial_response") == -1) {
					mLatencyMonitor.setMarker("initial_response");
				}
				Log.d(TAG, "Query Retry: " + result.getString("reason"));
				mVocalizerListener.onEvent(Events.ERROR, result.getString("reason"));
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
		@Override
		public void onQueryError(JSONObject result) {
			try {
				// A query error also counts as the first response when nothing arrived earlier.
				if (mLatencyMonitor.getMarker("initial_response") == -1) {
					mLatencyMonitor.setMarker("initial_response");
				}
				Log.d(TAG, "Query Error: " + result.getString("Error"));
				mVocalizerListener.onEvent(Events.ERROR, result.getString("Error"));
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
		@Override
		public void onQueryEnd() {
			// Both markers get the same instant, so final response and transaction end measure the
			// same span from t3.
			mLatencyMonitor.setMarker("final_response");
			mLatencyMonitor.setMarker("transaction_end");
			Log.d(TAG, "Query ended");
			// With audio, playing starts, the filled bytes are queued, and a one-byte buffer with
			// the flag true follows; the latch is then left to the player callbacks. With no
			// audio, state goes IDLE and speakString is released at once.
			if (audioBuffer.position() > 0)
			{
				mPlayer.play();
				// copy only the filled part of the buffer's larger backing array
				mPlayer.put(Arrays.copyOfRange(audioBuffer.array(), 0, audioBuffer.position()), false);
				byte[] lastAudio = new byte[1];
				mPlayer.put(lastAudio, true);
			}
			else
			{
			    mVocalizerListener.onStateChange(State.IDLE);
                stopVocalizer();
			}
		}
	};
	
	private final AudioPlayer.Listener mPlayerListener = new AudioPlayer.Listener() {
		
		@Override
		public void onPlayingStarted() {
			Log.d(TAG, "onPlayingStarted...");
			// Marks t7, the start of the audio duration figure.
			mLatencyMonitor.setMarker("audio_playing_begin");
			mVocalizerListener.onEvent(Events.PLAYING_STARTED, "Player started...");
			mVocalizerListener.onStateChange(State.PLAYING);
		}
		
		@Override
		public void onPlayingStopped() {
			mLatencyMonitor.setMarker("audio_playing_end");
			Log.d(TAG, "onPlayingStopped...");
			mVocalizerListener.onEvent(Events.PLAYING_ENDED, "Player stopped...");
			mVocalizerListener.onStateChange(State.IDLE);
			// Normal completion: playback ending is what lets speakString return.
			stopVocalizer();
		}
		
		@Override
		public void onPlayingError(String ex) {
			// Missing playback markers are set here so the audio duration can still be computed
			// after a player error.
			if (mLatencyMonitor.getMarker("audio_playing_begin") == -1) {
				mLatencyMonitor.setMarker("audio_playing_begin");
			}
			if (mLatencyMonitor.getMarker("audio_playing_end") == -1) {
				mLatencyMonitor.setMarker("audio_playing_end");
			}
			Log.d(TAG, "onPlayingError: " + ex);
			mVocalizerListener.onStateChange(State.IDLE);
			stopVocalizer();
		}
		
		@Override
		public void onPlay(byte[] buffer, int bufferSize) {
			// Only logs the size of each chunk played; no state changes here.
			Log.d(TAG, "onPlaying...[" + bufferSize + ']');
		}
	};
	
	/**
	 * Must be non-null. Events come from the worker thread and the client and player callbacks,
	 * never from the thread blocked in speakString.
	 */
	public interface Listener {
		void onStateChange(State state);
		void onEvent(Events event, String str);
	}
}
