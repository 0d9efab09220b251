/*
 * Holds string names for the audio encodings in use: 16-bit PCM at four sample rates, Speex at
 * two, AMR and MP3. Each constant's value is identical to its name.
 */
package com.ixnotec.samples.util.audio;

public class Codec {
	
	public static final String PCM_16_8K = "PCM_16_8K";

	public static final String PCM_16_16K = "PCM_16_16K";
	
	public static final String PCM_16_22K = "PCM_16_22K";
	
	public static final String PCM_16_32K = "PCM_16_32K";
	
	public static final String SPEEX_8K = "SPEEX_8K";

	public static final String SPEEX_16K = "SPEEX_16K";
	
	public static final String AMR_07 = "AMR_07";
	
	public static final String MP3 = "MP3";

	
}
