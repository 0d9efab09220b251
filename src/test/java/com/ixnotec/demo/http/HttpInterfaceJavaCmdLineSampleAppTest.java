/*
 * Runs the command-line app's main class in its own JVM through Program and checks what it prints
 * for each mode: help, request logging, text and audio interpretation, text to speech and clearing
 * user data. The consoles read standard input while requests are in flight. So each test waits
 * with await for a printed marker before it types the next line, and ends the console with "q" or
 * by closing its input. end then returns everything the process printed. Any files a test makes go
 * under Program.WORK, and several tests reuse the same names there.
 */
package com.ixnotec.demo.http;

import static com.ixnotec.demo.http.Program.CLI;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The command line's jobs, run as a user runs them, against the stand-ins of stubs/.
 */
class HttpInterfaceJavaCmdLineSampleAppTest {

    /**
     * Counts matches that do not overlap, because each find resumes after the previous match; two
     * "Interpretation Response" lines give 2.
     */
    private static int count(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    @Test
    void helpPrintsUsage() throws Exception {
        // The usage text must show the general command syntax and the long form of the NLU text
        // option.
        String out = Program.run(CLI, "-h");
        assertTrue(out.contains("--command [OPTIONS]"), out);
        assertTrue(out.contains("-ntr,--nlu-text-request"), out);
    }

    @Test
    void asrRequestLogsTheOptionsAndEnds() throws Exception {
        // A plain ASR request only logs the host and the JSON options it would send, and then the
        // process exits on its own.
        String out = Program.run(CLI, "-ar", "-lc", "eng-USA");
        assertTrue(out.contains("SERVER_HOST: localhost"), out);
        assertTrue(out.contains("\"language\": \"eng-USA\""), out);
    }

    @Test
    void unreadableSettingsStopBeforeAnyRequest() throws Exception {
        // A settings file that cannot be read must end the run before any connection is logged.
        String out = Program.run(CLI, "-ntr", "-cf", "missing.json");
        assertTrue(out.contains("File not found. [missing.json]"), out);
        assertFalse(out.contains("CONNECTING"), out);
    }

    @Test
    void textConsoleInterpretsEachTypedLine() throws Exception {
        Program p = Program.start(CLI, "-ntr", "-nt", "turn on the lights");
        // The empty line typed between the two sentences must produce no interpretation, because
        // the test later counts exactly two responses.
        p.await("Interpretation Response", 1).type("").type("what is the weather");
        // "q" is sent only after the second response is printed, so quitting cannot cut the second
        // request short.
        String out = p.await("Interpretation Response", 2).type("q").end();
        assertEquals(2, count(out, "TextNLUActivity - Interpretation Response"), out);
        assertTrue(out.contains("\"value\": \"LIGHTS\""), out);
        assertTrue(out.contains("\"literal\": \"what is the weather\""), out);
        assertTrue(out.contains("Shutting down"), out);
    }

    @Test
    void textBatchInterpretsEachLineOfTheFile() throws Exception {
        Path file = Files.createDirectories(Program.WORK).resolve("lines.txt");
        // The blank middle line is row 2, which is reported as empty and not sent, so two
        // responses are expected.
        Files.writeString(file, "turn on the lights\n\nplay some music\n");
        String out = Program.run(CLI, "-ntr", "-b", file.toString());
        assertTrue(out.contains("[row 2] : <empty>"), out);
        assertEquals(2, count(out, "TextNLUActivity - Interpretation Response"), out);
        assertTrue(out.contains("\"value\": \"PLAY_MUSIC\""), out);
    }

    @Test
    void audioBatchRecognizesEachAudioFileOfTheFolder() throws Exception {
        Path dir = Files.createDirectories(Program.WORK.resolve("batch"));
        // Only .raw and .pcm files count as audio, so notes.txt is skipped. The 64000 zero bytes
        // are 2 s of 16 kHz 16-bit mono audio (32000 bytes per second).
        Files.move(Program.speech("are you sorry", "speech"), dir.resolve("speech.raw"), StandardCopyOption.REPLACE_EXISTING);
        Files.write(dir.resolve("silent.pcm"), new byte[64000]);
        Files.writeString(dir.resolve("notes.txt"), "not audio");
        String out = Program.run(CLI, "-nar", "-lc", "eng-USA", "-b", dir.toString());
        assertEquals(2, count(out, "Processing audio file"), out);
        assertTrue(out.contains("completeRecognition: are you sorry"), out);
        assertTrue(out.contains("\"literal\": \"are you sorry\""), out);
        // The run must also report a file from which no audio was sent, and the all-zero file is
        // the one without speech.
        assertTrue(out.contains("No Audio Sent, Just Stopping the Recognizer!"), out);
    }

    @Test
    void adpcmFileIsRecognized() throws Exception {
        Path pcm = Program.speech("are you sorry", "speech-adpcm");
        Path adpcm = Program.WORK.resolve("speech.adpcm");
        // sox with no dither turns the raw 16 kHz signed 16-bit mono PCM into IMA ADPCM.
        Program.exec("sox", "-D", "-t", "raw", "-r", "16000", "-b", "16", "-c", "1", "-e", "signed-integer", pcm.toString(),
                "-t", "ima", adpcm.toString());
        String out = Program.run(CLI, "-nar", "-adpcm", "-b", adpcm.toString());
        assertTrue(out.contains("\"inCodec\": \"IMA_ADPCM_16K\""), out);
        assertTrue(out.contains("completeRecognition: are you sorry"), out);
        // with -opus too, MockVAD records PCM, and the request says so
        out = Program.run(CLI, "-nar", "-opus", "-adpcm", "-b", pcm.toString());
        assertTrue(out.contains("\"inCodec\": \"PCM_16_16K\""), out);
        assertTrue(out.contains("completeRecognition: are you sorry"), out);
    }

    @Test
    void microphoneConsoleRecognizesUntilTheEndOfSpeech() throws Exception {
        // The microphone plays this PCM from its next opening on.
        Program.hear(Program.speech("are you sorry", "mic"));
        Program p = Program.start(CLI, "-nar", "-lc", "eng-USA", "-ap", Program.WORK.toString());
        // An empty line starts recording, and the console returns to IDLE once the end of speech
        // is detected and the result is printed.
        p.await("Press enter", 1).type("");
        String out = p.await("NLUActivity - IDLE", 1).type("q").end();
        assertTrue(out.contains("End of Speech Detected"), out);
        assertTrue(out.contains("completeRecognition: are you sorry"), out);
        assertTrue(out.contains("Interpretation Response"), out);
    }

    @Test
    void microphoneConsoleReportsARecordingThatCannotStart() throws Exception {
        Program.hear(Program.speech("are you sorry", "mic"));
        // a transaction timeout under a second leaves no room to hold speech
        Program.start(CLI, "-nar", "-t", "500").type("").await("Recording error: The size must be greater than 0", 1)
                .await("NLUActivity - IDLE", 1).type("q").end();
        // a folder for the recording that cannot be made
        Path file = Files.writeString(Files.createDirectories(Program.WORK).resolve("not-a-folder"), "");
        // The recording folder lies under a regular file, so it cannot be created; the error is
        // printed and the console still returns to IDLE and accepts "q".
        Program.start(CLI, "-nar", "-ap", file.resolve("audio").toString()).type("")
                .await("Recording error: Not a directory", 1).await("NLUActivity - IDLE", 1).type("q").end();
    }

    @Test
    void consolesEndAtTheEndOfTheirInput() throws Exception {
        // Closing standard input without typing anything must end each of the TTS, NLU text and
        // microphone consoles with "Shutting down".
        assertTrue(Program.start(CLI, "-tts", "-tt", "hi", "-ap", Program.WORK.toString()).close().end().contains("Shutting down"));
        assertTrue(Program.start(CLI, "-ntr", "-nt", "turn on the lights").close().end().contains("Shutting down"));
        assertTrue(Program.start(CLI, "-nar").close().end().contains("Shutting down"));
    }

    @Test
    void textToSpeechSavesAndPlaysEachLine() throws Exception {
        Path dir = Files.createDirectories(Program.WORK.resolve("tts"));
        // SPEAKER_FILE names the file that playback writes to. It is deleted first, so its size
        // reflects only this run.
        Path speaker = Path.of(System.getenv("SPEAKER_FILE"));
        Files.deleteIfExists(speaker);
        Program p = Program.start(CLI, "-tts", "-tt", "good morning", "-ap", dir.toString());
        // a blank line is no text to speak, and the next line is spoken all the same
        p.await("TTSActivity - PLAYING", 1).await("Player stopped", 1).type(" ").type("see you later");
        String out = p.await("Player stopped", 2).type("q").end();
        // The first PLAYING state must come before the last IDLE state, which shows that the
        // console went back to idle after speaking.
        assertTrue(out.indexOf("TTSActivity - PLAYING") < out.lastIndexOf("TTSActivity - IDLE"), out);
        assertTrue(Files.size(speaker) > 16000);
        try (Stream<Path> saved = Files.list(dir)) {
            // At least one saved audio file with the expected name prefix must hold more than
            // 16000 bytes.
            assertTrue(saved.anyMatch(f -> f.getFileName().toString().startsWith("vocalizer-") && f.toFile().length() > 16000));
        }
    }

    @Test
    void textToSpeechBatchSpeaksEachLineOfTheFile() throws Exception {
        Path file = Files.createDirectories(Program.WORK).resolve("speak.txt");
        Files.writeString(file, "one\n\ntwo\n");
        String out = Program.run(CLI, "-tts", "-b", file.toString(), "-ap", Program.WORK.toString());
        // "one", a blank line and "two" give two playbacks, because the blank line is not spoken.
        assertEquals(2, count(out, "Player stopped"), out);
        // speech longer than the 10 s Vocalizer holds: those 10 s are played
        Files.writeString(file, "the quick brown fox jumps over the lazy dog ".repeat(5));
        out = Program.run(CLI, "-tts", "-b", file.toString(), "-ap", Program.WORK.toString());
        // Five copies of the sentence, with no newline, make one line of 220 characters, so only
        // one playback is expected.
        assertEquals(1, count(out, "Player stopped"), out);
        assertFalse(out.contains("BufferOverflowException"), out);
    }

    @Test
    void textToSpeechEndsWhenTheServiceCannotBeReached() throws Exception {
        Path settings = Files.createDirectories(Program.WORK).resolve("unreachable.json");
        // Port 1 on localhost is where the test expects the connection to be refused.
        Files.writeString(settings, "{\"hostname\": \"localhost\", \"nmaid\": \"A\", \"appKey\": \"K\", \"protocol\": \"http\", \"port\": \"1\"}");
        Path file = Files.writeString(Program.WORK.resolve("one-line.txt"), "hello\n");
        // The connection error must be printed and must also end the run, since run waits for the
        // process to exit.
        String out = Program.run(CLI, "-tts", "-cf", settings.toString(), "-b", file.toString(), "-ap", Program.WORK.toString());
        assertTrue(out.contains("ERROR: Connection refused"), out);
    }

    @Test
    void resetClearsWhatTheServiceKeptForTheUser() throws Exception {
        Path file = Files.createDirectories(Program.WORK).resolve("remember.txt");
        Files.writeString(file, "remember this line\n");
        // Interpreting one line first gives the service something to keep for the user.
        Program.run(CLI, "-ntr", "-b", file.toString());
        String out = Program.run(CLI, "-rup");
        assertTrue(out.contains("RUPActivity - Query Response"), out);
        assertTrue(out.contains("\"interpreted\": \"remember this line\""), out);
        // A second reset finds nothing left, which shows that the first reset cleared the line.
        assertTrue(Program.run(CLI, "-rup").contains("\"cleared\": []"));
    }

    @Test
    void asrActivityMainFindsTheReplacementCharacter() throws Exception {
        // ASRActivity has its own main, which is expected to print only "true".
        assertEquals("true", Program.run("com.ixnotec.demo.http.Activities.ASRActivity").trim());
    }
}
