package com.ixnotec.samples.util.audio;

public interface AudioChopper {
	
	/** 
	 * @return the next audio frame
	 */
	public byte[] getNextFrame();

	/** 
	 * @param index frame index
	 * @return return the x-th audio frame
	 */
	public byte[] getXFrame(int index);
	
	/** 
	 * return the audio chunk in length specified by parameter
	 * @param length audio data fetch length
	 * @return audio data
	 */
	public byte[] getNextChunk(int length);	
	
	/** 
	 * check if audio data is still available
	 * @return if return true, yes, otherwise, false 
	 */
	public boolean hasMoreFrame();
	
	/** 
	 * get length of audio frame 
	 * @return frame length
	 */
	public int getFrameLengthInMs();
}
