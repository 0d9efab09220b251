package com.ixnotec.demo.http.Activities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnotec.http_2_0.service.socket.ClientRequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The rules by which ClientRequestHandler turns the transcription ASRActivity delivers into a
 * device's reply.
 */
class ClientRequestHandlerTest {

    /** The reply to a release "stop|T9|lan" when ASRActivity then receives this transcription. */
    private static String replyTo(String lan, String transcription) throws Exception {
        ClientRequestHandler handler = new ClientRequestHandler();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        Thread release = new Thread(() -> handler.messageHandler("stop|T9|" + lan, new PrintStream(reply, true)));
        release.start();
        while (release.getState() != Thread.State.WAITING) { // waiting for the result
            Thread.sleep(10);
        }
        ASRActivity.getInstance().processMessage(new JSONObject().put("message", "query_response")
                .put("final_response", 1).put("result_format", "rec_text_results")
                .put("cadence_regulatable_result", "completeRecognition")
                .put("transcriptions", new JSONArray().put(transcription)));
        release.join(5000);
        return reply.toString(StandardCharsets.UTF_8);
    }

    @Test
    void resultsBecomeRepliesWithTheTokenOfTheRelease() throws Exception {
        // spoken punctuation words are replaced, and the text of a known language is escaped
        assertEquals("{\"token\":\"T9\",\"text\":\"\\u4f60\\u597d\\uff0c\\u4e16\\u754c\\u3002\"}",
                replyTo("cmn-CHN", "你好逗号世界句号"));
        // a language NcsLanguage does not know keeps its text as it is
        assertEquals("{\"token\":\"T9\",\"text\":\"ok go\"}", replyTo("cmn-Hans-CN", "ok go"));
        // a one-character result is escaped whatever the language
        assertEquals("{\"token\":\"T9\",\"text\":\"\\u597d\"}", replyTo("cmn-Hans-CN", "好"));
        // an empty result replies 1
        assertEquals("1", replyTo("cmn-CHN", ""));
    }

    @Test
    void string2UnicodeEscapesEachCharWithFourHexDigits() {
        assertEquals("\\u0041\\u4f60", ClientRequestHandler.string2Unicode("A你"));
    }
}
