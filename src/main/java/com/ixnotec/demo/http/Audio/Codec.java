/*
 * Holds string names for audio codecs; AudioRecorder compares with or builds these names, such as
 * "PCM_16_16K" for 16-bit 16 kHz audio, when asking for an audio chopper.
 */
package com.ixnotec.demo.http.Audio;

public class Codec {
    //PCM
    public static final String PCM_16_8K = "PCM_16_8K";
    public static final String PCM_16_16K = "PCM_16_16K";
    public static final String PCM_16_22K = "PCM_16_22K";
    public static final String PCM_16_32K = "PCM_16_32K";

    //SPEEX
    public static final String SPEEX_8K = "SPEEX_8K";
    public static final String SPEEX_16K = "SPEEX_16K";

    //OPUS
    public static final String OPUS_16K = "OPUS_16K";

    //IMA_ADPCM
    public static final String IMA_ADPCM_16K = "IMA_ADPCM_16K";

    //AMR
    public static final String AMR_07 = "AMR_07";

    //MP3
    public static final String MP3 = "MP3";
}
