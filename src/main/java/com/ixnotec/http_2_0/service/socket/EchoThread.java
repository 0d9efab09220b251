package com.ixnotec.http_2_0.service.socket;

import com.ixnotec.demo.http.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One device connection: each line it sends is a message for this connection's
 * ClientRequestHandler, handled on a thread of its own so that a stop is read while a start still
 * waits for its result.
 */
public class EchoThread extends Thread {
    private static final String TAG = "TAG-EchoThread";

    private final Socket clientSocket;
    private final ClientRequestHandler handler = new ClientRequestHandler();

    public EchoThread(Socket clientSocket) {
        this.clientSocket = clientSocket;
    }

    @Override
    public void run() {
        try (Socket socket = clientSocket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintStream out = new PrintStream(socket.getOutputStream(), true);
            String line;
            while ((line = in.readLine()) != null) {
                final String msg = line;
                new Thread(() -> handler.messageHandler(msg, out), "message-" + msg).start();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        Log.d(TAG, "Connection closed");
    }
}
