package com.ixnotec.opusvad.jni;

public class OpusVADResult
{
	
	/**
	 * This attribute defines the output of processing result
	 */
	public int result;
	
	/**
	 * this attribute indicates kick-off position of detected speech. Note: This is sample number of 16kHz sampling rate audio! 
	 */
	public long pos;
	
	/**
	 * get speech start position in ms 
	 * @return position in ms
	 */
	public long getPosInMs () {
		
		return pos / 16;
		
	}
}
