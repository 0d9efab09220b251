package com.ixnotec.demo.http;

/**
 * Fixed recognition type ID strings, used exactly as written.
 */
public class RecognitionType {
	public static final String PERSONAL_ASSISTANT = "nma_dm_main";// change this to your Persona Recognition Type ID from the #create recognition type API
	public static final String SEARCH 	= "WebSearch";
	public static final String DICTATION 	= "Dictation";
	public static final String TV		= "DTV";
}
