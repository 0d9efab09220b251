package com.ixnotec.demo.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixnotec.demo.http.io.SocketWriter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HttpInterfaceClientTest {

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final HttpInterfaceClient client = new HttpInterfaceClient(new HttpInterfaceClient.Listener() {
        public void onOpen() { events.add("open"); }
        public void onConnected() { events.add("connected"); }
        public void onDisconnected() { events.add("disconnected"); }
        public void onMessage(ByteBuffer msg) { events.add("audio"); }
        public void onClose() { events.add("close"); }
        public void onError(String error) { events.add("error"); }
        public void onQueryResponse(JSONObject msg) { events.add("response " + msg.getString("TTSStatus")); }
        public void onQueryRetry(JSONObject msg) { events.add("retry"); }
        public void onQueryError(JSONObject msg) { events.add("query error"); }
        public void onQueryEnd() { events.add("end"); }
    });

    private void connectTo(int port) {
        Configuration.SERVER_PROTOCOL = "http";
        Configuration.SERVER_HOST = "127.0.0.1";
        Configuration.SERVER_PORT = String.valueOf(port);
        client.connect();
    }

    @Test
    void writesTheRequestAsChunkedMultipartAndReportsTheResponse() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            connectTo(server.getLocalPort());
            try (Socket service = server.accept()) {
                assertEquals("open", events.poll(5, TimeUnit.SECONDS));
                assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
                client.sendHeaders(List.of("POST /NmspServlet/ HTTP/1.1", "Transfer-Encoding: chunked"));
                client.sendMessage(List.of("Content-Disposition: form-data; name=\"RequestData\""), new JSONObject().put("cmdName", "NVC_TTS_CMD"));
                client.sendMessage(List.of("Content-Disposition: form-data; name=\"ConcludingAudioParameter\""), new byte[] {1, 2});
                client.sendMessage();

                String b = "--" + client.getBoundary();
                String part1 = b + "\r\nContent-Disposition: form-data; name=\"RequestData\"\r\n\r\n{\"cmdName\":\"NVC_TTS_CMD\"}\r\n";
                String part2 = b + "\r\nContent-Disposition: form-data; name=\"ConcludingAudioParameter\"\r\n\r\n\u0001\u0002\r\n";
                String expected = "POST /NmspServlet/ HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n"
                        + Integer.toHexString(part1.length()) + "\r\n" + part1 + "\r\n"
                        + Integer.toHexString(part2.length()) + "\r\n" + part2 + "\r\n"
                        + Integer.toHexString(b.length() + 4) + "\r\n" + b + "--\r\n\r\n0\r\n\r\n";
                InputStream in = service.getInputStream();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                while (request.size() < expected.length()) {
                    request.write(in.read());
                }
                assertEquals(expected, request.toString(StandardCharsets.ISO_8859_1));

                write(service, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Type: multipart/mixed; boundary=X\r\n\r\n");
                write(service, "50\r\n--X\r\nContent-Disposition: form-data; name=\"QueryResult\"\r\nContent-Type: application/json\r\n"
                        + "Content-Transfer-Encoding: 8bit\r\n\r\n{\"TTSStatus\":\"Success\"}\r\n\r\n");
                write(service, "0\r\n\r\n");
                assertEquals("response Success", events.poll(5, TimeUnit.SECONDS));
                assertEquals("end", events.poll(5, TimeUnit.SECONDS));
            }
        }
    }

    private static void write(Socket socket, String text) throws Exception {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
        socket.getOutputStream().flush();
        Thread.sleep(100);
    }

    @Test
    void aRefusedConnectionReachesOnError() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        connectTo(port);
        assertEquals("open", events.poll(5, TimeUnit.SECONDS));
        assertEquals("error", events.poll(5, TimeUnit.SECONDS));
        assertFalse(client.isConnected());
    }

    @Test
    void stopEndsAWriterAndAParserThatWaitForWork() throws Exception {
        try (ServerSocket server = new ServerSocket(0); Socket socket = new Socket("127.0.0.1", server.getLocalPort())) {
            SocketWriter writer = new SocketWriter(socket, new SocketWriter.Listener() {
                public void onWrite(String message) { }
                public void onError(String message) { events.add("error"); }
            });
            HttpInterfaceParser parser = new HttpInterfaceParser(null);
            writer.start();
            parser.start();
            Thread.sleep(200);
            writer.stopWriter();
            parser.stopParser();
            writer.join(2000);
            parser.join(2000);
            assertFalse(writer.isAlive());
            assertFalse(parser.isAlive());
            assertEquals(null, events.poll());
        }
    }
}
