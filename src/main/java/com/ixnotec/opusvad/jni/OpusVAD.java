package com.ixnotec.opusvad.jni;

import com.ixnotec.demo.http.Endpointers.IEndpointer;
import com.ixnotec.demo.http.Endpointers.IVADResult;

import java.nio.ByteBuffer;

/**
 * Java side of the native endpointer and Opus encoder in the libraries "opus" and "opusvadjava",
 * which EndpointerFactory loads before creating it. Without them EndpointerFactory uses MockVAD.
 */
public class OpusVAD implements IEndpointer {

    public OpusVAD(boolean useAdpcm) {
        init(useAdpcm);
    }

    private native void init(boolean useAdpcm);

    public native int processAudioAdpcm(ByteBuffer audiobuf, int num_samples, int high_nibble_first);

    public native int processAudio(ByteBuffer audiobuf, int num_samples);

    public native IVADResult getVADResult();

    public native int getMaxBufferSamples();

    public native int processAudioByteArray(byte[] data, int off, int len);

    public native int getFrameSamples();

    public native int getFrameBytes();

    public native int getOpusEncodedBytes(byte[] out, int pos, int maxlen);

    public native boolean supportsOpus();

    public native void setHighNibbleFirst();

    public native void setLowNibbleFirst();
}
