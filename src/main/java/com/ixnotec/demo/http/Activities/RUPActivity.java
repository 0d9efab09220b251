/*
 * Sends a profile reset request through UserProfileResetter and logs the states, events and server
 * messages reported back. start builds the request options from the given JSON and calls reset
 * with mProfileResetListener. The listener keeps mState in step with the reported IDLE and
 * PROCESSING states and drops mProfileResetter on disconnect, so a later start creates a new one.
 */
package com.ixnotec.demo.http.Activities;

import com.ixnotec.demo.http.CloudServices.UserProfileResetter;
import com.ixnotec.demo.http.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RUPActivity {
	private final static String TAG = "TAG-RUPActivity";

	private void setState(UserProfileResetter.State new_state ) {
		mState = new_state;
	}
	
	private final UserProfileResetter.Listener mProfileResetListener = new UserProfileResetter.Listener() {
		@Override
		public void onStateChange(UserProfileResetter.State state) {
			Log.d( TAG, "State change: " + state);

			switch (state) {
			case IDLE:
				Log.i( TAG, "IDLE");

				// mState follows only IDLE and PROCESSING; any other state is logged and leaves
				// mState unchanged.
				setState(UserProfileResetter.State.IDLE);
				break;

			case PROCESSING:
				Log.i( TAG, "PROCESSING");

				setState(UserProfileResetter.State.PROCESSING);
				break;

			default:
				break;
			}
		}

		@Override
		public void onEvent(UserProfileResetter.Events event, String param) {

			Log.d( TAG, "Event received: " + event);
			switch (event) {

			case CONNECTING:
				Log.i( TAG, "CONNECTING: " + param);

				break;

			case CONNECTED:
				Log.i( TAG, "CONNECTED: " + param);

				break;

			case DISCONNECTED:
				Log.i( TAG, "DISCONNECTED: " + param);

				if (mProfileResetter != null) {
					// Dropping the reference makes the next start build a new UserProfileResetter,
					// and mState is forced to IDLE whatever state was reported last.
					mProfileResetter = null;
				}
				mState = UserProfileResetter.State.IDLE;

				break;

			case MESSAGE_RECEIVED:
				// Text that parses as a JSON object goes to processMessage; anything else is
				// logged raw.
				if (isJSON(param)) {
					try {
						processMessage(new JSONObject(param));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Log.e( TAG, "Hi" );

					Log.i( TAG, "MSG RECEIVED: " + param );

				}
				break;

			case CLOSED:
				Log.i(TAG, "CLOSED: " + param);

				break;

			case ERROR:
				Log.i( TAG, "ERROR: " + param);

				break;

			default:
				break;

			}
		}
	};
	
	private UserProfileResetter mProfileResetter = null;
	
	private UserProfileResetter.State mState = UserProfileResetter.State.IDLE;
	private JSONObject mOptions = null;
	
	/**
	 * options must not be null. A txn-timeout that is not a whole number makes Integer.valueOf
	 * throw, and the catch only prints it, so reset is not called.
	 */
	public void start(JSONObject options ) {
		mOptions = options;

		try {
			if (mProfileResetter == null) {
				Log.d( TAG, "Need to initialize ProfileResetter");
				mProfileResetter = new UserProfileResetter();
			} else {
				Log.d( TAG, "ProfileResetter already initialized...reusing.");
			}

			// Options is an inner class, so it is created from the resetter instance.
			UserProfileResetter.Options _options = mProfileResetter.new Options();

			_options.setLanguage(mOptions.optString(
					"language", "eng-USA"));
			
			_options.setDeviceModel(mOptions.optString("device-model", System
					.getProperty("os.arch")));
			
			// Transaction timeout
			if (mOptions.has("txn-timeout")) {
				_options.setTrxnTimeout(Integer.valueOf(mOptions.optString("txn-timeout")));
			}

			mProfileResetter.reset(_options, mProfileResetListener );

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when the text parses as a JSON object.
	 */
	private boolean isJSON( String json ) {
	    try {
	    	new JSONObject( json );
	    } catch( JSONException ex ) {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Logs by the message field, compared ignoring case, and prints a query_response whole with an
	 * indent of 4. A missing session_id, reason or transaction_id makes getString throw into the
	 * catch, which logs the whole message.
	 */
	private void processMessage( JSONObject msg ) {
		try {
			if( msg.has( "message" ) ) {
				String type = msg.getString( "message" );

				if( type.equalsIgnoreCase( "connected" ) )
					Log.i( TAG, "Session Id: " + msg.getString( "session_id" ) );

				if( type.equalsIgnoreCase( "query_error" ) )
					Log.i( TAG, "Query Error: " + msg.getString( "reason" ) );

				if( type.equalsIgnoreCase( "query_response" ) ) {
					Log.i( TAG, "Query Response: " + msg.toString( 4 ) );
				}

				if(  type.equalsIgnoreCase( "query_end" ) )
					Log.d( TAG, "Query End: " + msg.getString( "transaction_id" ) );

				if( type.equalsIgnoreCase( "disconnect" ) )
					Log.i( TAG, "Disconnect: " + msg.optString( "reason", "<no reason provided>" ) );
			}
			else {
				Log.e( TAG, "Unhandled message: " + msg.toString( 4 ) );
			}
		}
		catch( Exception e ) {
			Log.e( TAG, e.getMessage() );
			try {
				Log.e( TAG, msg.toString( 4 ) );
			}
			catch( JSONException e1 ) {
				e1.printStackTrace();
			}
		}
	}
	

}
