/*
 * Drives the socket service the way a device does: one message per line on port 2225, with replies
 * read back as JSON. The service starts once in a daemon thread, and the tests then run in a fixed
 * order because they share that service and the static Configuration fields it changes. uid and
 * SERVER_HOST stay set from earlier tests. Each test sets what the microphone hears before
 * pressing, and waits a second first so the previous transaction can end.
 */
package com.ixnotec.http_2_0.service.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnotec.demo.http.Configuration;
import com.ixnotec.demo.http.Program;
import com.ixnotec.http_2_0.service.NcsLanguage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The socket service as a device drives it, one message a line on port 2225, against the
 * stand-ins of stubs/ (the microphone hears what Program.hear sets).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

    /**
     * The speech is generated once and reused by every press.
     */
    private static Path speech;

    @BeforeAll
    static void startService() throws Exception {
        speech = Program.speech("are you sorry", "device");
        Thread service = new Thread(() -> Main.main(new String[0]), "socket-service");
        service.setDaemon(true);
        service.start();
        // Polls up to 50 times, 100 ms apart (about 5 s), until the service accepts a connection.
        // If it never does, the loop simply ends and the first connection in a test fails.
        for (int i = 0; i < 50; i++) {
            try (Socket probe = new Socket("127.0.0.1", 2225)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @BeforeEach
    void letThePreviousTransactionEnd() throws InterruptedException {
        Thread.sleep(1000); // a press while the last one is still processing cancels it
    }

    /**
     * Builds the expected reply, passing the text through NcsLanguage.convert as the reply's own
     * text is.
     */
    private static String reply(String token, String text) {
        return "{\"token\":\"" + token + "\",\"text\":\"" + NcsLanguage.convert(text) + "\"}";
    }

    /** Sends the messages, one a line, then reads a whole reply; "" when none comes in time. */
    private static String exchange(Socket device, long timeoutMs, String... messages) throws Exception {
        OutputStream out = device.getOutputStream();
        for (String message : messages) {
            out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            Thread.sleep(message.startsWith("start") ? 1200 : 200); // released while the speech is heard
        }
        device.setSoTimeout((int) timeoutMs);
        InputStream in = device.getInputStream();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = in.read()) != -1) {
                received.write(b);
                // Reading stops at the first "}", which closes a JSON reply, or when everything
                // read so far is exactly "1". A timeout keeps what has arrived, so no reply at all
                // yields "".
                if (b == '}' || received.toString().equals("1")) {
                    break;
                }
            }
        } catch (SocketTimeoutException e) {
            // no (more) reply
        }
        return received.toString(StandardCharsets.UTF_8);
    }

    @Test
    @Order(1)
    void pressAndReleaseRepliesTheTranscription() throws Exception {
        Program.hear(speech);
        try (Socket device = new Socket("127.0.0.1", 2225)) {
            assertEquals(reply("T1", "are you sorry"), exchange(device, 30000, "start|eng-USA|SN1", "stop|T1|eng-USA"));
        }
        // The third field of the start message becomes Configuration.uid.
        assertEquals("SN1", Configuration.uid);
    }

    @Test
    @Order(2)
    void stopQuickIsHandledAtOnceAndTheNextPressWorks() throws Exception {
        Program.hear(speech);
        try (Socket device = new Socket("127.0.0.1", 2225)) {
            // stop_quick gets no reply within a second, and the next press on the same socket
            // still works.
            assertEquals("", exchange(device, 1000, "stop_quick"));
            assertEquals(reply("T2", "are you sorry"), exchange(device, 30000, "start|eng-USA|SN2", "stop|T2|eng-USA"));
        }
    }

    @Test
    @Order(3)
    void changeLanChangesTheLanguageOfTheNextPress() throws Exception {
        Program.hear(speech);
        try (Socket device = new Socket("127.0.0.1", 2225)) {
            // After changeLan, a bare "start" uses Spanish, and SERVER_HOST is set to the host
            // that NcsLanguage.lans maps to spa-ESP.
            assertEquals(reply("T3", "are you sorry"), exchange(device, 30000, "changeLan|spa-ESP", "start", "stop|T3|spa-ESP"));
        }
        assertEquals(NcsLanguage.lans.get("spa-ESP"), Configuration.SERVER_HOST);
    }

    @Test
    @Order(4)
    void translateRepliesTheTranslationAndSkipsAnIncompleteMessage() throws Exception {
        try (Socket device = new Socket("127.0.0.1", 2225)) {
            assertEquals(reply("T4", "hola Mundo"), exchange(device, 10000, "translate|T4|eng-USA|spa-ESP|hello world"));
            // A translate message without its text field gets no reply, yet the next message on
            // the socket is still answered.
            assertEquals("", exchange(device, 1000, "translate|T5|eng-USA|spa-ESP"));
            assertEquals(reply("T6", "good morning"), exchange(device, 10000, "translate|T6|spa-ESP|eng-USA|buenos días"));
        }
    }

    @Test
    @Order(5)
    void silenceRepliesTwoAfterTheHandlersTimeout() throws Exception {
        Program.hear(null);
        try (Socket device = new Socket("127.0.0.1", 2225); Socket other = new Socket("127.0.0.1", 2225)) {
            // With a 1 ms timeout this only sends the stop for T8 and returns almost at once.
            exchange(other, 1, "stop|T8|eng-USA"); // another device, released at the same time
            // With silence, the reply text is "2".
            assertEquals(reply("T7", "2"), exchange(device, 20000, "start|eng-USA|SN7", "stop|T7|eng-USA"));
            assertEquals(reply("T8", "2"), exchange(other, 1000)); // with its own token
            exchange(device, 1000, "start|eng-USA|SN7"); // the microphone stays open until the next press
        }
    }
}
