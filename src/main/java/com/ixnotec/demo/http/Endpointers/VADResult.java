/*
 * Holds an event code and a millisecond position, reachable through the accessors and the public
 * fields.
 */
package com.ixnotec.demo.http.Endpointers;

public class VADResult implements IVADResult {

	public int result;
	public long pos;	

	
	public void setPosInMs(long pos) {
		this.pos = pos;

	}

	public long getPosInMs() {
		return this.pos;
	}

	public void setResult(int res) {
		this.result = res;
		
	}

	public int getResult() {
		return this.result;
	}

}
