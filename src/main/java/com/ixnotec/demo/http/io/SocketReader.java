/*
 * Reads the socket on its own thread and passes each chunk read to the listener as a new
 * ByteBuffer until end of stream. A setup or read failure goes to onError.
 */
package com.ixnotec.demo.http.io;

import com.ixnotec.demo.http.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class SocketReader extends Thread {
	
	private final static String TAG = "TAG-SocketReader";

	public interface Listener {
		public void onMessage(String message);
		public void onMessage(ByteBuffer data);
		public void onError(String message);
	}
	
	Socket mSocket = null;
	Listener mListener = null;
	BufferedReader mBufferedReader = null;
	BufferedInputStream mBufferedInputStream = null;
	
	public SocketReader(Socket socket, Listener listener) {
		mSocket = socket;
		mListener = listener;
		try {
			mBufferedInputStream = new BufferedInputStream(mSocket.getInputStream());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			mListener.onError(e.getMessage());
		}
	}
	
	public void run() {
		try {
			//This is the bufferSize of this thread
			// 1 means 512, 2 means 1024
			int bufferFactor = 8;
			// 8 × 512 gives a 4096-byte buffer. Each read returns between 1 and 4096 bytes, so
			// message boundaries are not kept.
			int pageLen = 512 * bufferFactor;
			byte [] b = new byte [pageLen];
			//The listener is notified after every read.
			int nRead = 0;

			while ((nRead = mBufferedInputStream.read(b, 0, b.length)) != -1) {

				// A fresh buffer lets the listener keep it while b is reused. Its position equals
				// nRead after put, so it must be flipped or rewound before reading.
				ByteBuffer response = ByteBuffer.allocate(nRead);
				response.put(b,0,nRead);
				
				mListener.onMessage(response);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			mListener.onError(e.getMessage());
		}
	}
}
