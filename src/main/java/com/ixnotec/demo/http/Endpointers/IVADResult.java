/*
 * Holds one voice-activity event code and its position in milliseconds.
 */
package com.ixnotec.demo.http.Endpointers;

public interface IVADResult {
	void setPosInMs(long pos);
	long getPosInMs();
	
	void setResult(int res);
	int getResult();
}
