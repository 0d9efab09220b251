/*
 * Builds the voice-activity endpointer. It loads the native opus and opusvadjava libraries and
 * returns an OpusVAD. If that throws an UnsatisfiedLinkError or an Exception, it logs the fallback
 * and returns a MockVAD built with the same useAdpcm flag.
 */
package com.ixnotec.demo.http.Endpointers;

import com.ixnotec.demo.http.util.Log;
import com.ixnotec.opusvad.jni.OpusVAD;

public class EndpointerFactory {

	private final static String TAG = "TAG-EndpointerFactory";
	
	public static IEndpointer create(boolean useAdpcm) {
		IEndpointer endpointer=null;
		
		try {
			Log.v(TAG,System.getProperty("user.dir"));
			Log.v(TAG,System.getProperty("java.library.path"));
			
			// A missing library raises UnsatisfiedLinkError, which is an Error rather than an
			// Exception, so it needs its own catch clause.
			System.loadLibrary("opus");
			System.loadLibrary("opusvadjava");
			
			endpointer = new OpusVAD(useAdpcm);
			Log.d(TAG,"VAD Leading buffer sample size: " + endpointer.getMaxBufferSamples());
			Log.d(TAG,"VAD Frame samples: " + endpointer.getFrameSamples());
			Log.d(TAG,"VAD Frame bytes: " + endpointer.getFrameBytes());
			Log.d(TAG,"VAD Opus audio frequency: 16000");
			Log.d(TAG,"VAD Opus sample bytes: 2");
			Log.d(TAG,"VAD Leading buffer sample count: " + (endpointer.getMaxBufferSamples() / endpointer.getFrameBytes()));

			return endpointer;
		} catch (UnsatisfiedLinkError ex) {
			Log.e(TAG,"OpusVAD library not installed. Falling back to MockVAD");
			endpointer = new MockVAD(useAdpcm);
		} catch (Exception ex) {
			Log.e(TAG,"OpusVAD library not installed. Falling back to MockVAD");
			endpointer = new MockVAD(useAdpcm);
		}
		
		return endpointer;
	}
}
