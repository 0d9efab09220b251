package com.service;

import java.util.HashMap;
import java.util.Map;

public class NcsLanguage {

	/**
	 * Public and mutable; keys are case-sensitive, so "eng-usa" does not find "eng-USA", and an
	 * unknown code returns null.
	 */
	public static Map<String, String> lans = new HashMap<String, String>();

	public static String curStatus = "";

	static {
		lans.put("ara-XWW", "ara-xww.asr.example");
		lans.put("ind-IDN", "ind-idn.asr.example");
		lans.put("yue-CHN", "yue-chn.asr.example");
		lans.put("ces-CZE", "ces-cze.asr.example");
		lans.put("dan-DNK", "dan-dnk.asr.example");
		lans.put("nld-NLD", "nld-nld.asr.example");
		lans.put("eng-USA", "eng-usa.asr.example");
		lans.put("fin-FIN", "fin-fin.asr.example");
		lans.put("fra-FRA", "fra-fra.asr.example");
		lans.put("deu-DEU", "deu-deu.asr.example");
		lans.put("ell-GRC", "ell-grc.asr.example");
		lans.put("hin-IND", "hin-ind.asr.example");
		lans.put("hun-HUN", "hun-hun.asr.example");
		lans.put("ita-ITA", "ita-ita.asr.example");
		lans.put("jpn-JPN", "jpn-jpn.asr.example");
		lans.put("kor-KOR", "kor-kor.asr.example");
		lans.put("zlm-MYS", "zlm-mys.asr.example");
		lans.put("cmn-CHN", "cmn-chn.asr.example");
		lans.put("cmn-TWN", "cmn-twn.asr.example");
		lans.put("pol-POL", "pol-pol.asr.example");
		lans.put("por-PRT", "por-prt.asr.example");
		lans.put("ron-ROU", "ron-rou.asr.example");
		lans.put("rus-RUS", "rus-rus.asr.example");
		lans.put("spa-ESP", "spa-esp.asr.example");
		lans.put("swe-SWE", "swe-swe.asr.example");
		lans.put("tha-THA", "tha-tha.asr.example");
		lans.put("tur-TUR", "tur-tur.asr.example");
		lans.put("vie-VNM", "vie-vnm.asr.example");

	}

	// converts each char to a \\uXXXX escape
	public static String convert(String str) {
		// Null input yields an empty string instead of an exception.
		str = (str == null ? "" : str);
		String tmp;
		// The capacity of 1000 is only an initial size; the buffer grows for longer input.
		StringBuffer sb = new StringBuffer(1000);
		char c;
		int i, j;
		sb.setLength(0);
		for (i = 0; i < str.length(); i++) {
			c = str.charAt(i);
			sb.append("\\u");
			j = (c >>> 8); // high byte
			tmp = Integer.toHexString(j);
			if (tmp.length() == 1)
				sb.append("0");
			sb.append(tmp);
			j = (c & 0xFF); // low byte
			tmp = Integer.toHexString(j);
			if (tmp.length() == 1)
				sb.append("0");
			sb.append(tmp);

		}
		return (new String(sb));
	}

}
