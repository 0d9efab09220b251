package com.ixnotec.demo.http.Endpointers;

import java.nio.ByteBuffer;

public interface IEndpointer {
	//received ADPCM 4-bit compressed audio
	int processAudioAdpcm(final ByteBuffer audiobuf, int num_samples, int high_nibble_first);

	//receiving uncompressed pcm 16bit interleaved audio
	int processAudio(final ByteBuffer audiobuf, int num_samples);
	
	//retrieve results
	IVADResult getVADResult();
	
	int getMaxBufferSamples();
	
    int processAudioByteArray(byte[] data, int off, int len);
    
    // Additional methods for Opus Encoding
    int getFrameSamples();
    int getFrameBytes();
	int getOpusEncodedBytes(byte[] out, int pos, int maxlen);
	boolean supportsOpus();
	void setHighNibbleFirst();
	void setLowNibbleFirst();
}
