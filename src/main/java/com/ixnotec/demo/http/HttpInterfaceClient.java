/*
 * Drives one streaming HTTP/1.1 exchange with the speech server over a socket. connect starts the
 * parser and a SocketConnector; only its onConnected callback creates the writer, so no send
 * method may be called before it. A request is its head, then each multipart part as its own HTTP
 * chunk, then the closing boundary and a zero-length chunk. Lines and buffers from the reader feed
 * HttpInterfaceParser, whose callbacks are mapped onto the caller's Listener. A connector, writer
 * or reader error closes the socket and reports onError.
 */
package com.ixnotec.demo.http;

import com.ixnotec.demo.http.io.SocketConnector;
import com.ixnotec.demo.http.io.SocketReader;
import com.ixnotec.demo.http.io.SocketWriter;
import com.ixnotec.demo.http.util.Chunk;
import com.ixnotec.demo.http.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * One connection to the HTTP interface. A request is its head (sendHeaders), then multipart parts
 * each sent as one HTTP chunk (sendMessage with headers), then the closing boundary and the last
 * chunk (sendMessage()). Responses go through HttpInterfaceParser to the Listener.
 */
public class HttpInterfaceClient {

    private final static String TAG = "TAG-HttpInterfaceClient";

    public interface Listener {
        void onOpen();
        void onConnected();
        void onDisconnected();
        void onMessage(ByteBuffer msg);
        void onClose();
        void onError(String error);
        void onQueryResponse(JSONObject msg);
        void onQueryRetry(JSONObject msg);
        void onQueryError(JSONObject msg);
        void onQueryEnd();
    }

    private final Listener mListener;
    /**
     * The boundary is random per client, so it is unlikely to occur inside JSON or audio bodies.
     * Every part delimiter and the closing delimiter use it.
     */
    private final String mBoundary = "ixnotec-boundary-" + UUID.randomUUID().toString().replace("-", "");
    private final HttpInterfaceParser mParser;
    private Socket mSocket = null;
    private SocketWriter mWriter = null;
    private SocketReader mReader = null;
    /**
     * Set on the connector thread and cleared by fail on writer or reader threads, so it is
     * volatile for readers of isConnected on other threads.
     */
    private volatile boolean mConnected = false;

    public HttpInterfaceClient(Listener listener) {
        mListener = listener;
        mParser = new HttpInterfaceParser(mParserListener);
    }

    public String getBoundary() {
        return mBoundary;
    }

    /**
     * True from onConnected until the server closes the connection or it fails.
     */
    public boolean isConnected() {
        return mConnected && mReader != null && mReader.isAlive();
    }

    public void connect() {
        mListener.onOpen();
        // The parser is started before any socket exists, so it is running when the reader passes
        // on the first response line.
        mParser.start();
        new SocketConnector(mConnectorListener).start();
    }

    public void sendHeaders(List<String> headers) {
        // The head is written unchunked and ends with the blank line. It must come before any
        // part, and its headers need to declare chunked transfer, because everything after it is
        // chunk-framed.
        mWriter.write(new Chunk((String.join("\r\n", headers) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII), false));
    }

    public void sendMessage(List<String> headers, JSONObject json) {
        sendMessage(headers, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void sendMessage(List<String> headers, byte[] body) {
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        // Each part is the delimiter line, its headers, a blank line, the body and a CRLF, all
        // sent as one chunk whose size line is the part's byte count in hex.
        byte[] head = ("--" + mBoundary + "\r\n" + String.join("\r\n", headers) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        part.write(head, 0, head.length);
        part.write(body, 0, body.length);
        part.write('\r');
        part.write('\n');
        mWriter.write(new Chunk(part.toByteArray(), true));
    }

    /**
     * Ends the request: the closing boundary, then the last (empty) chunk.
     */
    public void sendMessage() {
        // The closing delimiter gets its own chunk, then the zero-length chunk that Chunk writes
        // as 0 CRLF CRLF, which ends the chunked body.
        mWriter.write(new Chunk(("--" + mBoundary + "--\r\n").getBytes(StandardCharsets.US_ASCII), true));
        mWriter.write(new Chunk(new byte[0], true));
    }

    private final SocketConnector.Listener mConnectorListener = new SocketConnector.Listener() {
        @Override
        public void onConnected(Socket socket) {
            mSocket = socket;
            mWriter = new SocketWriter(socket, mSocketWriterListener);
            mReader = new SocketReader(socket, mSocketReaderListener);
            mWriter.start();
            mReader.start();
            // Set after both threads are running and before onConnected, so the listener may send
            // requests from inside that callback.
            mConnected = true;
            mListener.onConnected();
        }

        @Override
        public void onError(String message) {
            fail(message);
        }
    };

    private final SocketWriter.Listener mSocketWriterListener = new SocketWriter.Listener() {
        @Override
        public void onWrite(String message) {
            Log.v(TAG, message);
        }

        @Override
        public void onError(String message) {
            fail(message);
        }
    };

    private final SocketReader.Listener mSocketReaderListener = new SocketReader.Listener() {
        @Override
        public void onMessage(String message) {
            mParser.parseLine(message);
        }

        @Override
        public void onMessage(ByteBuffer data) {
            mParser.parseBuffer(data);
        }

        @Override
        public void onError(String message) {
            fail(message);
        }
    };

    /**
     * Shared by connection, write and read errors. Closing the socket also ends any read or write
     * still blocked on it.
     */
    private void fail(String message) {
        mConnected = false;
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        }
        // String.valueOf turns a null message into the text null, so the listener never receives
        // null.
        mListener.onError(String.valueOf(message));
    }

    private final HttpInterfaceParser.Listener mParserListener = new HttpInterfaceParser.Listener() {
        @Override
        public void onStatusLine(int code, String phrase) {
            Log.d(TAG, "Status: " + code + " " + phrase);
        }

        @Override
        public void onHttpHeader(String key, String value) {
            Log.v(TAG, "Header: " + key + ": " + value);
        }

        @Override
        public void onChunkHeader(String key, String value) {
            Log.v(TAG, "Chunk header: " + key + ":" + value);
        }

        @Override
        public void onQueryResult(JSONObject queryResult) {
            mListener.onQueryResponse(queryResult);
        }

        @Override
        public void onQueryRetry(JSONObject queryRetry) {
            mListener.onQueryRetry(queryRetry);
        }

        @Override
        public void onQueryError(JSONObject queryError) {
            mListener.onQueryError(queryError);
        }

        @Override
        public void onError(String errorMessage) {
            // Parser errors go straight to the listener and, unlike fail, leave the socket open
            // and mConnected unchanged.
            mListener.onError(errorMessage);
        }

        @Override
        public void onEndOfStream() {
            // The end of the response stream is reported as onQueryEnd; nothing in this class
            // calls onDisconnected or onClose.
            mListener.onQueryEnd();
        }

        @Override
        public void onAudio(ByteBuffer buffer) {
            mListener.onMessage(buffer);
        }
    };
}
