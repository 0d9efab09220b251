/*
 * Cuts an in-memory audio buffer into fixed-size frames sized for the codec. Frames come out in
 * order through a read position that each chopper keeps, or by index without moving that position.
 */
package com.ixnotec.demo.http.Audio;

import java.util.Arrays;

/**
 * Choppers that cut loaded audio into 20 ms frames.
 */
public class AudioChopperFactory {

    private static final int FRAME_LENGTH_MS = 20;

    /**
     * @return a chopper for PCM_16_16K (640-byte frames) or IMA_ADPCM_16K (160-byte frames), or
     *         null for any other codec
     */
    public static AudioChopper getAudioChopper(String codec, byte[] audio) {
        if (Codec.PCM_16_16K.equals(codec)) {
            // 16000 samples per second × 2 bytes × 20 ms / 1000 = 640 bytes per frame.
            return new FrameChopper(audio, 16000 * 2 * FRAME_LENGTH_MS / 1000);
        }
        if (Codec.IMA_ADPCM_16K.equals(codec)) {
            // IMA ADPCM holds 4 bits per sample, so 16000 / 2 × 20 / 1000 = 160 bytes per frame.
            return new FrameChopper(audio, 16000 / 2 * FRAME_LENGTH_MS / 1000);
        }
        // Any other codec string, null included, gets no chopper, so callers must check the
        // result.
        return null;
    }

    private static class FrameChopper implements AudioChopper {
        private final byte[] audio;
        private final int frameBytes;
        private int position = 0;

        FrameChopper(byte[] audio, int frameBytes) {
            this.audio = audio;
            this.frameBytes = frameBytes;
        }

        public byte[] getNextFrame() {
            return getNextChunk(frameBytes);
        }

        public byte[] getXFrame(int xFrame) {
            // Reads by index and leaves position alone. For a 1000-byte PCM buffer, frame 1 is
            // bytes 640 to 1000 (360 bytes), and frame 2 starts at min(1280, 1000) = 1000, so it
            // is empty.
            int from = Math.min(xFrame * frameBytes, audio.length);
            return Arrays.copyOfRange(audio, from, Math.min(from + frameBytes, audio.length));
        }

        public byte[] getNextChunk(int sizeInBytes) {
            // The last chunk may be shorter than asked. Once position reaches the end, every call
            // returns an empty array and hasMoreFrame is false.
            int end = Math.min(position + sizeInBytes, audio.length);
            byte[] chunk = Arrays.copyOfRange(audio, position, end);
            position = end;
            return chunk;
        }

        public boolean hasMoreFrame() {
            return position < audio.length;
        }

        public int getFrameLengthInMs() {
            return FRAME_LENGTH_MS;
        }
    }
}
