/*
 * Declares calls that hand out a block of audio as successive frames or sized chunks, and report
 * frame length.
 */
package com.ixnotec.demo.http.Audio;

public interface AudioChopper {
    byte[] getNextFrame();
    byte[] getXFrame(int xFrame);
    byte[] getNextChunk(int sizeInBytes);
    boolean hasMoreFrame();
    int getFrameLengthInMs();
}
