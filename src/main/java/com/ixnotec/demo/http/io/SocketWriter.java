/*
 * Sends chunks on its own thread. write queues a chunk, and run takes chunks in order, writes each
 * to the socket stream and calls onWrite. This goes on until stopWriter sets the flag and
 * interrupts the waiting take.
 */
package com.ixnotec.demo.http.io;

import com.ixnotec.demo.http.util.Chunk;
import com.ixnotec.demo.http.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class SocketWriter extends Thread {
	
	private final static String TAG = "TAG-SocketWriter";

	public interface Listener {
		public void onWrite(String message);
		public void onError(String message);
	}
	
	Socket mSocket = null;
	Listener mListener = null;
	volatile OutputStream mOutputStream = null;
	final BlockingQueue<Chunk> queue = new ArrayBlockingQueue<Chunk>(1024); // made here, so writes before run() are kept
	volatile boolean mStopped = false;
	
	public SocketWriter(Socket socket, Listener listener) {
		mSocket = socket;
		mListener = listener;
		try {
			mOutputStream = mSocket.getOutputStream();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			mListener.onError(e.getMessage());
		}
	}
	
	public void stopWriter() {
		mStopped = true;
		queue.clear();
		interrupt(); // ends a take() that waits on the empty queue
	}
	
	public void run() {
		try {
			// The flag is cleared here, so a stopWriter call made before run starts has no lasting
			// effect.
			mStopped = false;
			while (!mStopped) {
				Chunk chunk = queue.take();
				chunk.writeTo(mOutputStream);
				mListener.onWrite("Chunk sent");
			}
		} catch (Exception e) {
			if (!mStopped) { // a stop is no error
				Log.e(TAG, e.getMessage());
				mListener.onError(e.getMessage());
			}
		}
	}

	/**
	 * add does not block: it throws IllegalStateException when 1024 chunks are already pending.
	 */
	public void write(Chunk chunk) {
		queue.add(chunk);
	}
}
