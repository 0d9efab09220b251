package com.ixnotec.demo.http;

import com.ixnotec.demo.http.util.Log;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker thread that takes raw response buffers from a queue and turns them into listener
 * callbacks. State set by HTTP headers and multipart chunk headers carries over from one buffer to
 * the next.
 */
public class HttpInterfaceParser extends Thread {   

	private static final String TAG = "TAG-HttpInterfaceParser";

	public interface Listener {
		void onStatusLine(int code, String phrase);
		void onHttpHeader(String key, String value);
		void onChunkHeader(String key, String value);
		void onQueryResult(JSONObject queryResult);
		void onQueryRetry(JSONObject queryRetry);
		void onQueryError(JSONObject queryError);
		void onError(String errorMessage);
		void onEndOfStream();
		void onAudio(ByteBuffer buffer);
	}    

    private Listener mListener = null;
    private int	statusCode = 0;
    private String statusString = null;
    private String nuanceSessionId = null;
    private String boundary = null;
    private volatile boolean mStopped = false;
    // Holds at most 500 pending buffers. parseLine and parseBuffer use add(), which throws
    // IllegalStateException once it is full. Made here, so buffers given before run() are kept.
    private BlockingQueue<ByteBuffer> queue = new ArrayBlockingQueue<ByteBuffer>(500);
    private boolean mHeadersParsed = false;
    private responseType chunkResponseType = responseType.Unknown;
	    
    public HttpInterfaceParser(Listener Listener) {
		mListener = Listener;
	}
    
	public String getNuanceSessionId(){
		return nuanceSessionId;
	}

	@Override
	public void run() {
		// A buffer that fails to parse is reported, and parsing starts afresh with the next one.
		while (!mStopped) try {			
        
			boolean parseAudio = false;
			boolean parseJSON = false;
			String partialJSON = "";
			// Counts chunk header lines since the last boundary. JSON and audio content is only
			// handled after at least three.
			int chunkHeaderCount = 0;
			int audioCounter = 0;
			boolean encodingIsChunked = false;
			
			while (!mStopped) {  
		
				String line = null;
	        	ByteBuffer buf = queue.take();	        	
	        	// Decodes the whole backing array with the default charset, whatever the buffer's
	        	// position and limit.
	        	BufferedReader reader = new BufferedReader(new StringReader(new String(buf.array())));
				int pos = 0;
				reader.mark(buf.capacity());
			
				while ((line = reader.readLine()) != null) {
					// Running offset of the next line in buf: its bytes and the two-byte line break.
					// For example, a 10-character ASCII line advances pos by 12. Audio bytes are
					// copied from this offset.
					pos += (line.getBytes().length + 2);
																							  
					// A status line is only recognised while no final status is known (0 or 100).
					// After a 100 Continue, other lines in the same buffer are skipped.
					if ((statusCode != 0 && statusCode != 100) || !line.contains("HTTP/1") ){// make sure this is not just the status code part of the header              
						if(statusCode == 100){// should ignore this and wait for next chunk
							continue;
						}
					}else{
	                	// this is the status line, so parse it
						Log.v(TAG, "Status Line: " + line);
						String statusCodeLine[] = line.split(" ", 3);
						// A non-numeric code throws: the error is reported and the rest of this buffer dropped.
						statusCode = Integer.parseInt(statusCodeLine[1]);                	
						statusString = statusCodeLine[2];
                	
						mListener.onStatusLine(statusCode, statusString);
						continue;
					}                 
										                
                	// we are guaranteed here that either we are done parsing HTTP headers
                	// or we did not encounter a HttpInterace status line in the current chunk received from the server                	
					if(!mHeadersParsed){
                    
						// The first blank line ends the HTTP headers. Later lines are treated as
						// body.
						if(line.trim().isEmpty()){
							Log.d(TAG, "Headers Parsed");
							mHeadersParsed = true;
							continue;
						}
	                
						Log.v(TAG, "Header Line: " + line);
						String[] headerArray = line.split(":", 2);
						if(headerArray.length > 1){
	                	// there can be empty values such as: "Transfer-Encoding:" specially when partial results are requested.
							mListener.onHttpHeader(headerArray[0], headerArray[1].trim());
						}else{
							mListener.onHttpHeader(headerArray[0], ""); // so this is just to account for that corner case.
						}
					
						if(headerArray[0].equalsIgnoreCase("nuance-sessionid")){
							nuanceSessionId = headerArray[1].trim();							

						}else if(headerArray[0].equalsIgnoreCase("transfer-encoding")) {
							encodingIsChunked = headerArray[1].trim().equalsIgnoreCase("chunked");
							
						}else if (headerArray[0].equalsIgnoreCase("content-disposition") && headerArray[1].toLowerCase().contains("error")) {
							// this indicates that the received JSON is an error message
							// - In spite of the HTTP status code, the response MAY not be an HTTP error.
							//  - So we check for it explicitly.
							chunkResponseType = responseType.Error;							

						}else if (headerArray[0].equalsIgnoreCase("content-type")) {
		                	// Once we know the boundary, we can use it to parse the response properly
			                // content:   	multipart/mixed; boundary=NMSP_MIME_Boundary
							String[] contentTypeArray = headerArray[1].split("boundary=");
							if(contentTypeArray.length > 1){
								boundary = contentTypeArray[1].trim();							
							}							
						}                                        
						continue;
					}                
                
                	// So, we are done parsing the headers here
                
                	// A chunk whose size line is "0" marks the end of the stream
					if(line.matches("0")){
						Log.d(TAG, "End of stream parsed");
						statusCode = 0;
						mHeadersParsed = false;
						mListener.onEndOfStream();
						break;
					}
	                                 
                	// handle non chunked encoded respones (i.e. error responses)
					if(!encodingIsChunked){
	                	// Here we are guaranteed to receive text only responses.
						Log.d(TAG, "Non chunked data stream: " + line);
						continue;
					}
                
                	//check for boundaries between data and JSON
					if(encodingIsChunked && boundary != null && line.contains(boundary)){
						Log.d(TAG, "Boundary parsed");
						parseAudio = false;
						parseJSON = false;
						partialJSON = "";
						chunkHeaderCount = 0;
						continue;
					}
                
                
                	// at this point just 2 cases we expect to get JSON or binary data, so let's handle them in separate cases
                
                	// Cover the case of receiving partial JSON massages
					if (parseJSON && chunkHeaderCount >= 3) {                	
						if(line.trim().isEmpty()){
							continue;
						}                	
						// JSON split across lines is joined until it parses as one object. It is
						// then dispatched below like a single line.
						if(!isJSON(line)){// if any of the JSON parts is not a valid JSON object, this means the message is chunked
							partialJSON += line;// so now we need to join the chunks together starting from the first part of the JSON Object
							if(!isJSON(partialJSON)){
								continue;// if the preceded parts are still forming a corrupted JSON object, then we need to continue receiving other chunks
							}else{
								// when now the chunks have been successfully joined into a single JSON object
								line = partialJSON;
								partialJSON = "";
								parseJSON = false;// no need to continue joining JSON chunks
							}
						}
					}                

                	// Detect if we have binary audio data received
                	// In this case, we have found a line of characters that is not JSON and not a boundary, so it could be audio
					if(parseAudio && chunkHeaderCount >= 3){
						if(line.trim().isEmpty() && parseAudio){
							Log.d(TAG, "Marker position: " + pos);
        					  	   
							// The blank line after the audio part headers marks where the binary
							// data starts in this buffer.
							if(buf.capacity() - pos <= 0){// no binary audio data in this received buffer
								Log.d(TAG, "Capacity - Pos <= 0");
								parseAudio = false;
								continue; // this case can happen if the corresponding chunk headers Content-Description is followed by a number of empty lines
							}
		        	   
							Log.d(TAG, "Received audio: " + ++audioCounter);
							byte[] initAudio = new byte[buf.capacity() - pos];
							System.arraycopy(buf.array(), pos , initAudio, 0, initAudio.length);		        	   
							mListener.onAudio(ByteBuffer.wrap(initAudio));
							break;
						}else{// a non-empty line here means the whole buffer is audio data

							Log.d(TAG, "Received audio: " + ++audioCounter);
							// we start from position 0 of the received chunk
							// and hence we don't need to do MARK/RESET/COPY STUFF....
							buf.rewind();
							mListener.onAudio(buf);						
							break;
						}		    		
					}
                
                	// Ignore any lines with a hex value
					if(line.matches("-?[0-9a-fA-F]+")){
						Log.d(TAG, "Hex value parsed");
						continue;
					}                
                
					if(line.trim().isEmpty()){
						Log.d(TAG, "End of line/Empty line parsed");                
						if(parseAudio){// log where the audio data is expected to start
							Log.d(TAG, "Marker position: " + pos);
						}
						continue;
					}
                
                	// After detecting the following 3 cases that is "NON chunk header lines, Hex value lines, Empty  | end of line lines",
                	// Either the current line contains the JSON message or binary data for this chunk
					if (isJSON(line)) {// try to convert this chunk to JSON object
						Log.d(TAG, "JSON message parsed");                	
						JSONObject json = new JSONObject(line);                	
						// The type comes from the most recent content-disposition. With Unknown,
						// the JSON is dropped.
						switch (chunkResponseType) {
						case QueryResult:
							mListener.onQueryResult(json);                        		
							break;
						case QueryRetry:
							mListener.onQueryRetry(json);                        		
							break;
						case QueryError:
							mListener.onQueryError(json);                        		
							break;
						case Error:
							mListener.onError(json.toString(4));                        		
							break;
						default:                        	
							break;
						}
						continue;
					}
                
                	// Here we need to extract the chunk header details since headers are sent as text.
                	// Lines with non-printable characters are not chunk headers and are handled below as audio
					if(StringUtils.isAsciiPrintable(line.trim())){// normally chunk headers should only have ASCII chars.
						Log.d(TAG, "Chunk header parsed");                	
						chunkHeaderCount++;                	
						// A header line without a colon still counts toward chunkHeaderCount.
						String[] headersArray = line.split(":", 2);
						if(headersArray.length < 2){
							Log.i(TAG, "Failed Chunk Header Parsing: " + line);
							continue;
						}
						mListener.onChunkHeader(headersArray[0], headersArray[1]);
						
						//set flags to detect if we will receive audio or JSON in the content, so it can be processed and processed properly.
						if (headersArray[0].equalsIgnoreCase("content-disposition") && headersArray[1].toLowerCase().contains("name=\"audio\"")) {
							parseAudio = true;
						}						
						if (headersArray[0].equalsIgnoreCase("content-type") && headersArray[1].toLowerCase().contains("application/json")) {
							parseJSON = true;
						}						
						if (headersArray[0].equalsIgnoreCase("content-disposition")){
							if(headersArray[1].toLowerCase().contains("queryresult")){
								chunkResponseType = responseType.QueryResult;
							}else if(headersArray[1].toLowerCase().contains("queryretry")){
								chunkResponseType = responseType.QueryRetry;
							}else if(headersArray[1].toLowerCase().contains("queryerror")){
								chunkResponseType = responseType.QueryError;
							}else if(headersArray[1].toLowerCase().contains("error")){
								chunkResponseType = responseType.Error;
							}
						}                		
						continue;
					}
                
                	// final case: that is if it finds a line which is not notable JSON lines nor Binary audio
                	// so assume that this is the audio bytes received
					pos = 0;
					Log.d(TAG, "Received audio: " + ++audioCounter);
					byte[] initAudio = new byte[buf.capacity() - pos];
					System.arraycopy(buf.array(), pos , initAudio, 0, initAudio.length);
					mListener.onAudio(ByteBuffer.wrap(initAudio));
					parseAudio = true;				
					break;                
				}
			}
		} catch (Exception e) {
			if (!mStopped) { // stopParser interrupts the wait for a buffer
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
				mListener.onError(String.valueOf(e.getMessage()));
			}
		}
	}

	/**
	 * Only a JSON object counts. Arrays and plain values return false.
	 */
	private boolean isJSON(String string) {
	    try {
	        new JSONObject(string);
	        return true;
	    } catch (JSONException ex) {
	        return false;
	    }
	}

	/**
	 * Ends the worker, also while it waits for a buffer. parseLine and parseBuffer cannot be used
	 * after this call.
	 */
	public void stopParser() {
    	mStopped = true; 
    	queue.clear();
    	queue = null;
    	interrupt();
	}
	   
	public void parseLine(String line) {
    	queue.add(ByteBuffer.wrap(line.getBytes()));
	}

	public void parseBuffer(ByteBuffer buf) {
		queue.add(buf);
	}

	
    private enum responseType {
    	QueryResult,
    	QueryRetry,
    	QueryError,
    	Error,
    	Unknown
    }
}
