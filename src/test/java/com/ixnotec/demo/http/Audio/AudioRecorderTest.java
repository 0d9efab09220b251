/*
 * Feeds files to AudioRecorder as its audio source, with the MockVAD endpointer, and checks
 * through the listener which VAD events arrive and whether the recording stopped by timeout. Each
 * test calls record once and then blocks on stopped. stopped completes with the timed-out flag, or
 * fails on a recording error.
 */
package com.ixnotec.demo.http.Audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnotec.demo.http.Endpointers.MockVAD;
import com.ixnotec.demo.http.Program;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The recorder's endpointing (MockVAD, as EndpointerFactory falls back to) and its timeout, on
 * audio files replayed at recording pace.
 */
class AudioRecorderTest {

    private final List<Integer> vadEvents = new ArrayList<>();
    /**
     * onRecordingStopped completes it with the timeout flag and onRecordingError fails it, and
     * every test waits on it with a time bound.
     */
    private final CompletableFuture<Boolean> stopped = new CompletableFuture<>();

    private void record(Path audio, long timeoutMs) throws Exception {
        AudioRecorder recorder = new AudioRecorder(AudioRecorder.Codecs.PCM, new MockVAD(false), new AudioRecorder.Listener() {
            public void onRecordingStarted() { }
            public void onRecordingStopped(boolean timedOut) { stopped.complete(timedOut); }
            public void onRecordingError(String errorMessage) { stopped.completeExceptionally(new AssertionError(errorMessage)); }
            public void onRecord(byte[] buffer, int size, int vadEvent) {
                // NO_EVENT frames are dropped, so the list holds only the events, in the order
                // they arrive.
                if (vadEvent != AudioRecorder.VADEvent.NO_EVENT) {
                    vadEvents.add(vadEvent);
                }
            }
        });
        AudioRecorder.Options options = recorder.new Options();
        options.codec = AudioRecorder.Codecs.PCM;
        options.source = AudioRecorder.Source.file;
        options.sourceFilePath = audio.toString();
        // Tests pass 0 when they expect endpointing, not the timeout, to end the recording, and
        // then assert a stopped flag of false.
        options.mRecordingTimeout = timeoutMs;
        recorder.startListening(options);
    }

    @Test
    void speechIsDetectedThenConfirmedThenEnded() throws Exception {
        // With no timeout, the recording must end on its own and report the three events in this
        // order.
        record(Program.speech("are you sorry", "endpointing"), 0);
        assertEquals(false, stopped.get(30, TimeUnit.SECONDS));
        assertEquals(List.of(AudioRecorder.VADEvent.SPEECH_DETECTED, AudioRecorder.VADEvent.SPEECH_CONFIRMED,
                AudioRecorder.VADEvent.END_OF_SPEECH_DETECTED), vadEvents);
    }

    @Test
    void aToneIsSpeechWhateverTheLowByteOfItsSamples() throws Exception {
        Path tone = Files.createDirectories(Path.of("target", "test-work")).resolve("tone.pcm");
        byte[] audio = new byte[32000 * 3]; // 1 s of a square wave of +-4288 (0x10c0), then silence
        for (int i = 0; i < 32000; i += 4) {
            // Each 4-byte step holds two little-endian samples: c0 10 is 0x10c0 = 4288, and 40 ef
            // is 0xef40 = 61248 - 65536 = -4288. The low byte 0xc0 has its top bit set while 0x40
            // does not.
            audio[i] = (byte) 0xc0;
            audio[i + 1] = 0x10;
            audio[i + 2] = 0x40;
            audio[i + 3] = (byte) 0xef;
        }
        Files.write(tone, audio);
        record(tone, 0);
        assertEquals(false, stopped.get(30, TimeUnit.SECONDS));
        assertEquals(List.of(AudioRecorder.VADEvent.SPEECH_DETECTED, AudioRecorder.VADEvent.SPEECH_CONFIRMED,
                AudioRecorder.VADEvent.END_OF_SPEECH_DETECTED), vadEvents);
    }

    @Test
    void aFileThatCannotBeLoadedIsARecordingError() throws Exception {
        // The file is never written, so loading it fails and onRecordingError completes stopped
        // exceptionally.
        record(Path.of("target", "test-work", "missing.pcm"), 0);
        assertThrows(ExecutionException.class, () -> stopped.get(5, TimeUnit.SECONDS));
    }

    @Test
    void silenceEndsWhenTheRecordingTimesOut() throws Exception {
        Path silence = Files.createDirectories(Path.of("target", "test-work")).resolve("silence.pcm");
        // 16 kHz 16-bit audio is 32000 bytes per second, so this is 5 s of zeros, far longer than
        // the 500 ms timeout.
        Files.write(silence, new byte[32000 * 5]);
        long start = System.currentTimeMillis();
        record(silence, 500);
        assertEquals(true, stopped.get(10, TimeUnit.SECONDS));
        // The file is replayed at recording pace, so finishing in under 2 s shows that the 500 ms
        // timeout, not the end of the 5 s file, stopped the recording.
        assertTrue(System.currentTimeMillis() - start < 2000);
        // Silence must produce no VAD events at all.
        assertTrue(vadEvents.isEmpty());
    }
}
