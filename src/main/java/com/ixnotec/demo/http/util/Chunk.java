package com.ixnotec.demo.http.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Bytes that SocketWriter writes: an HTTP chunk (size line, data, CRLF), or raw bytes such as the
 * request head.
 */
public class Chunk {

    private final byte[] data;
    private final boolean chunked;

    public Chunk(byte[] data, boolean chunked) {
        this.data = data;
        this.chunked = chunked;
    }

    public void writeTo(OutputStream out) throws IOException {
        if (chunked) {
            out.write((Integer.toHexString(data.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
        }
        out.write(data);
        if (chunked) {
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        out.flush();
    }
}
