package com.ixnotec.demo.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HttpInterfaceParserTest {

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final HttpInterfaceParser parser = new HttpInterfaceParser(new HttpInterfaceParser.Listener() {
        public void onStatusLine(int code, String phrase) { events.add("status " + code + " " + phrase); }
        public void onHttpHeader(String key, String value) { events.add("header " + key + "=" + value); }
        public void onChunkHeader(String key, String value) { }
        public void onQueryResult(JSONObject queryResult) { events.add("result " + queryResult.getString("id")); }
        public void onQueryRetry(JSONObject queryRetry) { events.add("retry " + queryRetry.getString("reason")); }
        public void onQueryError(JSONObject queryError) { events.add("query error " + queryError.getString("Error")); }
        public void onError(String errorMessage) {
            events.add("error " + (errorMessage.startsWith("{") ? new JSONObject(errorMessage).getString("Description") : errorMessage));
        }
        public void onEndOfStream() { events.add("end"); }
        public void onAudio(ByteBuffer buffer) { events.add("audio " + Arrays.toString(buffer.array())); }
    });

    private static String part(String size, String name, String type, String body) {
        return size + "\r\n--B\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\nContent-Type: " + type
                + "\r\nContent-Transfer-Encoding: 8bit\r\n\r\n" + body + "\r\n";
    }

    private List<String> parse(String... buffers) throws InterruptedException {
        for (String buffer : buffers) {
            parser.parseBuffer(ByteBuffer.wrap(buffer.getBytes(StandardCharsets.ISO_8859_1)));
        }
        List<String> seen = new ArrayList<>();
        for (String event; (event = events.poll(2, TimeUnit.SECONDS)) != null; ) {
            seen.add(event);
        }
        return seen;
    }

    @Test
    void aResponseIsParsedBufferByBuffer() throws Exception {
        parser.start();
        String json = "application/json; charset=utf-8";
        List<String> seen = parse(
                "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Type: multipart/mixed; boundary=B\r\n\r\n",
                part("9a", "QueryResult", json, "{\"id\":\"one\"}"),
                part("9b", "QueryRetry", json, "{\"reason\":\r\n\"split over lines\"}"),
                part("9c", "QueryError", json, "{\"Error\":\"400\"}"),
                part("9d", "error", json, "{\"Description\":\"refused\"}"),
                "9e\r\n--B\r\nContent-Disposition: form-data; name=\"Audio\"\r\nContent-Type: audio/x-wav\r\n"
                        + "Content-Transfer-Encoding: binary\r\n\r\n",
                "\u0001\u0002\u0003\u0080",
                "\r\n",
                "0\r\n\r\n",
                "HTTP/1.1 200 OK\r\n");
        assertEquals(Arrays.asList("status 200 OK", "header Transfer-Encoding=chunked",
                "header Content-Type=multipart/mixed; boundary=B", "result one", "retry split over lines",
                "query error 400", "error refused", "audio [1, 2, 3, -128]", "end", "status 200 OK"), seen);
    }

    @Test
    void audioInTheBufferOfItsPartHeadersStartsAfterTheBlankLine() throws Exception {
        parser.start();
        List<String> seen = parse(
                "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Type: multipart/mixed; boundary=B\r\n\r\n",
                "9e\r\n--B\r\nContent-Disposition: form-data; name=\"Audio\"\r\nContent-Type: audio/x-wav\r\n"
                        + "Content-Transfer-Encoding: binary\r\n\r\n\u0001\u0002\u0003\u0080");
        assertEquals("audio [1, 2, 3, -128]", seen.get(seen.size() - 1));
    }

    @Test
    void aMalformedStatusLineIsReportedAndTheNextResponseParsed() throws Exception {
        parser.start();
        assertEquals(Arrays.asList("error For input string: \"OK\"", "status 200 OK"), parse("HTTP/1.1 OK\r\n", "HTTP/1.1 200 OK\r\n"));
    }
}
