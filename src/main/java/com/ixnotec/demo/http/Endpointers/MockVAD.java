/*
 * Energy-based endpointer used when the native VAD is not loaded. Each processAudio call wraps the
 * buffer as one 16 kHz mono signed little-endian packet. AudioAnalyzer finds its peak level, and
 * speechDetector updates one shared SpeechDetectorContext whose counters flag speech, a confirmed
 * start and an end. processAudio turns those flags into one AudioRecorder.VADEvent per call and
 * reports each of speech detected, speech confirmed and end of speech at most once per instance.
 * processAudio always returns 0, while the Opus and ADPCM calls return -1.
 */
package com.ixnotec.demo.http.Endpointers;

import com.ixnotec.demo.http.Audio.AudioRecorder;
import com.ixnotec.demo.http.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

public class MockVAD implements IEndpointer
{
	private final static String TAG = "TAG-Endpointer";
	/*
	 * We have to decide when speech starts and when speech ends. 
	 * For doing that, we are going to use basic signal analysis
	 * to start. More sophisticated detection means can be used 
	 * along the way. 
	 */
	
	final static float MAX_16_BITS_SIGNED = Short.MAX_VALUE;
	final static float MAX_8_BITS_SIGNED = Byte.MAX_VALUE;
	/**
	 * These are the divisors that scale a peak sample to the 0..1 range for each width and
	 * signedness. For example, a signed 16-bit peak of 16384 gives 16384/32767 ≈ 0.5.
	 */
	final static float MAX_8_BITS_UNSIGNED = 0xff;
	final static float MAX_16_BITS_UNSIGNED = 0xffff;
	
	/**
	 * audioEnergyThreshold is compared with a packet's normalized peak.
	 * numPacketsToBufferStartOfSpeech counts consecutive speech packets needed to confirm a start,
	 * and endOfSpeechThreshold counts consecutive silent packets after that start.
	 */
	class SpeechDetectorSettings 
	{
		// defaults settings
		int numPacketsToBufferStartOfSpeech = 7;	
		int numPacketsToBufferLeadingSilence = 12;
		float audioEnergyThreshold = 0.03f;
		int endOfSpeechThreshold = 45; // this is set to 900ms approx. (for 20 ms frame length)
		double rmsDiffThreshold = 1.2;
		double rmsAbsoluteThreshold = 6e2;
	}
	
	/**
	 * One chunk of audio, with its format and the number of bytes to analyze; analyze and
	 * speechDetector fill in the numeric fields.
	 */
	class AudioPacket
	{
		AudioFormat format = null;
		byte[] audio;
		int size = 0;
		float energyLevel = 0f;
		float meanEnergyLevel = 0f;
		double SNR = 0;
		double rmsDiff = 0d;
		int frameTime = 0;

		public AudioPacket(AudioFormat format, byte[] audio, int size)
		{			
			super();
			this.format = format;
			this.audio = audio;
			this.size = size;
		}
	}	
	
	/**
	 * Detector state carried from one packet to the next. MockVAD keeps a single instance, so
	 * packets must arrive in stream order.
	 */
	class SpeechDetectorContext 
	{
		SpeechDetectorSettings settings;
 		// status variables
		boolean audioPacketHasSpeech = false;		
		boolean startOfSpeechDetected = false;
		boolean endOfSpeechDetected = false;
		int startOfSpeechThresholdCounter = 0;
		int endOfSpeechThresholdCounter = 0;
		// store the previous audio packet
		AudioPacket lastAudioPacket = null;
		
		SpeechDetectorContext()
		{
			super();
			settings = new SpeechDetectorSettings();			
		}
	}

	

	static class AudioAnalyzer 
	{
		/**
		 * Walks the bytes up to size, tracking the largest sample value and the running sum. It
		 * stores the normalized peak in energyLevel, the scaled mean in meanEnergyLevel and
		 * 20·log10(peak) in SNR.
		 */
		public static AudioPacket analyze(AudioPacket sample) 
		{			
			int level = 0;
			float levelF = 0f;
			AudioFormat format = sample.format;
			int offset = 0;
			byte[] data = sample.audio;
			int size = sample.size;
			float energy = 0f;
			boolean is16bits = format.getSampleSizeInBits() == 16;
			boolean isSigned = format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED;
			boolean isBigendian = format.isBigEndian(); 
			int k = 0;
			// The array holds 2048 values, so size can be at most 4096 bytes for 16-bit data or
			// 2048 bytes for 8-bit data.
			double candidates[] = new double[2048];

			if (is16bits)
			{
				int hi, lo;

				for (int i = offset; i < size; i += 2) 
				{
					int sampl = 0;

					// The byte order decides which byte is high. For example, little-endian bytes
					// 0x10, 0x02 give hi 0x02 and lo 0x10, which is 0x0210 = 528.
					hi = (isBigendian) ? data[i] : data[i+1];
		            lo = (isBigendian) ? data[i+1] : data[i];
					if (isSigned) 
					{
						short sample16bits = (short) hi;
						// lo is masked so its sign bit does not spread into the high byte, while
						// hi keeps its sign, so a negative hi gives a negative sample.
						sample16bits = (short) ((sample16bits << 8) | (lo & 0xFF));
						sampl = sample16bits;
					} else
						sampl = hi << 8 | lo;

					levelF = sampl;
					
					// level keeps the largest signed value, so negative swings do not raise it.
					level = Math.max(level,sampl) ;
					energy += levelF;
					candidates[k++] = levelF;	
					
				}
			} 
			else 
			{
				for (int i = offset; i < size; i++) 
				{					
					int sampl = 0;

					if (isSigned) 
						sampl = data[i];
					else 
					{
						short sampleal = 0;
						sampleal |= data[i];
						sampl = sampleal;
					}

					level = Math.max(level, sampl);
					levelF = sampl;
					energy += levelF;
					candidates[k++] = levelF;											
				}
			}
			
			
			if (isSigned) 
			{
				if (is16bits)
					levelF = level/MAX_16_BITS_SIGNED; 
				else 
					levelF = level/MAX_8_BITS_SIGNED;

			} 
			else 
			{
				if (is16bits)
					levelF = level/MAX_16_BITS_UNSIGNED;
				else
					levelF = level/MAX_8_BITS_UNSIGNED;

			}
			
			/*
			 * set this packet
			 */
			sample.energyLevel = levelF; 
			// k is the sample count. With size 0, k is 0 and the float division yields NaN.
			sample.meanEnergyLevel = (energy / k)/ (isSigned ? MAX_16_BITS_SIGNED : MAX_16_BITS_UNSIGNED);
			// A peak level of 0 gives log10(0), which is negative infinity.
			sample.SNR = 20 * Math.log10(level); 
			
			return sample;
		}
	}

	/**
	 * The fixed format processAudio assumes for every buffer: 16 kHz, 16-bit, mono, signed,
	 * little-endian.
	 */
	protected static AudioFormat getFormat() 
	{
		float sampleRate = 16000; // 8000,11025,16000,22050,44100
		int sampleSizeInBits = 16; // 8,16
		int channels = 1; // 1,2
		boolean signed = true; // true,false
		boolean bigEndian = false; // true,false
		return new AudioFormat(sampleRate, sampleSizeInBits, channels, signed,
				bigEndian);
	}

	/**
	 * Before a start is confirmed, consecutive speech packets count up and a silent packet resets
	 * the count. After the start, silent packets count toward end of speech and a speech packet
	 * resets that count.
	 */
	protected SpeechDetectorContext speechDetector(AudioPacket audioPacket, SpeechDetectorContext context) 
	{		
		audioPacket = AudioAnalyzer.analyze(audioPacket);
		
		/*
		 * compute the delta
		 */
		audioPacket.frameTime = (context.lastAudioPacket == null) ? 0 : context.lastAudioPacket.frameTime + 20;		
		if(context.lastAudioPacket!=null){
			// This is the change in peak level in dB from the previous packet. For example, 0.2
			// after 0.1 gives 20·log10(2) ≈ 6.02 dB.
			audioPacket.rmsDiff = 20d * Math.log10(audioPacket.energyLevel / context.lastAudioPacket.energyLevel);
		}
		/*
		 * now set this as last audio packet		
		 */
		context.lastAudioPacket = audioPacket;
		/*
		 * now determine if an audio packet has 'speech' in it or not
		 */		
		context.audioPacketHasSpeech = (audioPacket.energyLevel < context.settings.audioEnergyThreshold) ? false : true;
		/* 
		 * now we can decide if speech just started or ended
		 */
		if (context.startOfSpeechDetected)
		{
			if (context.audioPacketHasSpeech)
				context.endOfSpeechThresholdCounter = 0;
			else
				context.endOfSpeechThresholdCounter++;
			
			// The test is equality, so the flag is true only on the packet where the silence count
			// reaches 45 and false on later ones; eos_detected keeps the report.
			context.endOfSpeechDetected = (context.endOfSpeechThresholdCounter == context.settings.endOfSpeechThreshold);			
			return context;
		}	
			
		// The start is set on exactly the 7th consecutive speech packet. It then stays true,
		// because the branch above returns before these lines run.
		if (context.audioPacketHasSpeech)					
			if (++context.startOfSpeechThresholdCounter == context.settings.numPacketsToBufferStartOfSpeech)
				context.startOfSpeechDetected = true;		
			else
				context.startOfSpeechDetected = false;
		else
		{
			context.startOfSpeechDetected = false;
			context.startOfSpeechThresholdCounter = 0;
		}				
			
		return context;
	}

	// implementation
	SpeechDetectorContext mContext = new SpeechDetectorContext();
	VADResult mVADResult = new VADResult();
	
	/**
	 * These latch each event so it is reported once per instance; nothing in the class resets
	 * them.
	 */
	boolean bos_detected = false;
	boolean eos_detected = false;
	boolean speech_confirmed = false;
	
	/**
	 * useAdpcm is ignored, and processAudioAdpcm rejects ADPCM input.
	 */
	public MockVAD(boolean useAdpcm) {
	}
	
	public int processAudio(final ByteBuffer audiobuf, int num_samples) {

		// array() needs a heap buffer with an accessible array. It is read from index 0, ignoring
		// position, and num_samples is used as the byte count to analyze.
		AudioPacket p = new MockVAD.AudioPacket(getFormat(), audiobuf.array(), num_samples);
		mContext = speechDetector(p, mContext);
		// The check order sets priority: end of speech, then confirmation, then first speech. When
		// one packet qualifies for several events, only the first unreported one is returned.
		if (mContext.endOfSpeechDetected && !eos_detected) {
			eos_detected = true;
			// end of speech
			mVADResult.setResult(AudioRecorder.VADEvent.END_OF_SPEECH_DETECTED);
			return 0;
		} else if (mContext.startOfSpeechDetected && !speech_confirmed) {
			speech_confirmed = true;
			// speech confirmed
			mVADResult.setResult(AudioRecorder.VADEvent.SPEECH_CONFIRMED);
			return 0;
		} else if (mContext.audioPacketHasSpeech && !bos_detected) {
			bos_detected = true;
			// begin of speech
			mVADResult.setResult(AudioRecorder.VADEvent.SPEECH_DETECTED);
			return 0;
		}
		
		// no speech
		mVADResult.setResult(AudioRecorder.VADEvent.NO_EVENT);
		
		return 0;
	}

	public int processAudioAdpcm(final ByteBuffer audiobuf, int num_samples, int high_nibble_first) {
		Log.d(TAG, "ADPCM Audio is not supported!");
		return -1;
	}

	@Override
	public void setHighNibbleFirst()
	{
	}

	@Override
	public void setLowNibbleFirst()
	{
	}

	public IVADResult getVADResult() {
		return mVADResult;
	}

	public int getMaxBufferSamples() {
		return 5120;
	}

	public int processAudioByteArray(byte[] data, int off, int len)
	{
		// processAudio reads the backing array from its start, so pass only the requested range
		return processAudio(ByteBuffer.wrap(Arrays.copyOfRange(data, off, off + len)), len);
	}

	// Additional methods for Opus Encoding
	public int getFrameSamples()	
	{
		// 320 samples of 2 bytes at 16 kHz make a 20 ms frame of 640 bytes, and 5120 equals 8 such
		// frames.
		return 320;
	}
	
	public int getFrameBytes()
	{
		return 640;
	}

	public int getOpusEncodedBytes(byte[] out, int pos, int maxlen)
	{
		Log.d(TAG, "OPUS Audio is not supported!");
		return -1;
	}

	public boolean supportsOpus()
	{
		return false;
	}
}
