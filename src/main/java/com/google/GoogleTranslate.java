/*
 * Translates text from one language to another by calling Google's public translate endpoint over
 * HTTP. The static map lans is filled once when the class loads and turns the caller's codes,
 * which come in many spellings, into the codes sent as sl and tl. startTranslate builds and sends
 * a GET request, reads the body through streamToString, parses it with org.json and joins the
 * translated pieces. Every failure path, from a missing code to a timeout or bad JSON, ends in a
 * null return rather than an exception.
 */
package com.google;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class GoogleTranslate {
	/**
	 * Public and mutable: any code can add an entry or overwrite one, since a second put with an
	 * equal key replaces the first. Several keys, such as "cs", are put twice with the same value,
	 * so the repeats change nothing.
	 */
	public static Map<String, String> lans = new HashMap<String, String>();
	public static final String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36";

	static {
		// language code -> Google Translate language code
		lans.put("ara-XWW", "ar");
		lans.put("ind-IDN", "id");
		// Both yue keys map to "auto" rather than a language code, and that text goes unchanged
		// into sl or tl.
		lans.put("yue-CHN", "auto");
		lans.put("ces-CZE", "cs");
		lans.put("dan-DNK", "da");
		lans.put("nld-NLD", "nl");
		lans.put("eng-USA", "en");
		lans.put("fin-FIN", "fi");
		lans.put("fra-FRA", "fr");
		lans.put("deu-DEU", "de");
		lans.put("ell-GRC", "el");
		lans.put("hin-IND", "hi");
		lans.put("hun-HUN", "hu");
		lans.put("ita-ITA", "it");
		lans.put("jpn-JPN", "ja");
		lans.put("kor-KOR", "ko");
		lans.put("zlm-MYS", "ms");
		lans.put("cmn-CHN", "zh-cn");
		lans.put("cmn-TWN", "zh-tw");
		lans.put("pol-POL", "pl");
		lans.put("por-PRT", "pt");
		lans.put("ron-ROU", "ro");
		lans.put("rus-RUS", "ru");
		lans.put("spa-ESP", "es");
		lans.put("swe-SWE", "sv");
		lans.put("tha-THA", "th");
		lans.put("tur-TUR", "tr");
		lans.put("vie-VNM", "vi");
		
		// Keys must match exactly, separator and case included: "en_US" is found but "en-US" is
		// not. A missing key makes lans.get return null, which string concatenation writes into
		// the URL as the text null.
		lans.put("ara", "ar");
		lans.put("est", "et");
		lans.put("bul", "bg");
		lans.put("pl", "pl");
		lans.put("dan", "da");
		lans.put("de", "de");
		lans.put("ru", "ru");
		lans.put("fra", "fr");
		lans.put("fin", "fi");
		lans.put("kor", "ko");
		lans.put("nl", "nl");
		lans.put("cs", "cs");
		lans.put("pt", "pt");
		lans.put("jp", "ja");
		lans.put("swe", "sv");
		lans.put("slo", "sl");
		lans.put("th", "th");
		lans.put("spa", "es");
		lans.put("el", "el");
		lans.put("hu", "hu");
		lans.put("zh", "zh-cn");
		lans.put("en", "en");
		lans.put("it", "it");
		lans.put("vie", "vi");
		lans.put("cht", "zh-tw");
		lans.put("rom", "ro");
		lans.put("idn", "id");
		lans.put("ar_SA", "ar");
		lans.put("id-ID", "id");
		lans.put("yue_Hant_HK", "auto");
		lans.put("cs-CZ", "cs");
		lans.put("da-DK", "da");
		lans.put("nl_NL", "nl");
		lans.put("en_US", "en");
		lans.put("fi-FI", "fi");
		lans.put("fr_FR", "fr");
		lans.put("de_DE", "de");
		lans.put("el-GR", "el");
		lans.put("hi-IN", "hi");
		lans.put("hu-HU", "hu");
		lans.put("it-IT", "it");
		lans.put("ja_JP", "ja");
		lans.put("ko_KR", "ko");
		lans.put("cmn_Hans_CN", "zh-cn");
		lans.put("cmn_Hant_TW", "zh-tw");
		lans.put("pl-PL", "pl");
		lans.put("pt-PT", "pt");
		lans.put("ro-RO", "ro");
		lans.put("ru_RU", "ru");
		lans.put("es_ES", "es");
		lans.put("sv-SE", "sv");
		lans.put("th_TH", "th");
		lans.put("tr-TR", "tr");
		lans.put("vi_VN", "vi");
		
		
		lans.put("he-IL", "iw");
		lans.put("ms-MY", "ms");
		
		// google language map
		lans.put("af", "af");
		lans.put("sq", "sq");
		lans.put("ar", "ar");
		lans.put("hy", "hy");
		lans.put("az", "az");
		lans.put("eu", "eu");
		lans.put("be", "be");
		lans.put("bn", "bn");
		lans.put("bs", "bs");
		lans.put("bg", "bg");
		lans.put("ca", "ca");
		lans.put("ceb", "ceb");
		lans.put("ny", "ny");
		lans.put("zh-cn", "zh-cn");
		lans.put("zh-tw", "zh-tw");
		lans.put("hr", "hr");
		lans.put("cs", "cs");
		lans.put("da", "da");
		lans.put("nl", "nl");
		lans.put("en", "en");
		lans.put("eo", "eo");
		lans.put("et", "et");
		lans.put("tl", "tl");
		lans.put("fi", "fi");
		lans.put("fr", "fr");
		lans.put("fy", "fy");
		lans.put("gl", "gl");
		lans.put("ka", "ka");
		lans.put("de", "de");
		lans.put("el", "el");
		lans.put("gu", "gu");
		lans.put("ht", "ht");
		lans.put("ha", "ha");
		lans.put("haw", "haw");
		lans.put("iw", "iw");
		lans.put("hi", "hi");
		lans.put("hmn", "hmn");
		lans.put("hu", "hu");
		lans.put("is", "is");
		lans.put("ig", "ig");
		lans.put("id", "id");
		lans.put("ga", "ga");
		lans.put("it", "it");
		lans.put("ja", "ja");
		lans.put("jw", "jw");
		lans.put("kn", "kn");
		lans.put("kk", "kk");
		lans.put("km", "km");
		lans.put("ko", "ko");
		lans.put("ku", "ku");
		lans.put("ky", "ky");
		lans.put("lo", "lo");
		lans.put("la", "la");
		lans.put("lv", "lv");
		lans.put("lt", "lt");
		lans.put("lb", "lb");
		lans.put("mk", "mk");
		lans.put("mg", "mg");
		lans.put("ms", "ms");
		lans.put("ml", "ml");
		lans.put("mt", "mt");
		lans.put("mi", "mi");
		lans.put("mr", "mr");
		lans.put("mn", "mn");
		lans.put("my", "my");
		lans.put("ne", "ne");
		lans.put("no", "no");
		lans.put("ps", "ps");
		lans.put("fa", "fa");
		lans.put("pl", "pl");
		lans.put("pt", "pt");
		lans.put("ma", "ma");
		lans.put("ro", "ro");
		lans.put("ru", "ru");
		lans.put("sm", "sm");
		lans.put("gd", "gd");
		lans.put("sr", "sr");
		lans.put("st", "st");
		lans.put("sn", "sn");
		lans.put("sd", "sd");
		lans.put("si", "si");
		lans.put("sk", "sk");
		lans.put("sl", "sl");
		lans.put("es", "es");
		lans.put("su", "su");
		lans.put("sw", "sw");
		lans.put("sv", "sv");
		lans.put("tg", "tg");
		lans.put("ta", "ta");
		lans.put("te", "te");
		lans.put("th", "th");
		lans.put("tr", "tr");
		lans.put("uk", "uk");
		lans.put("ur", "ur");
		lans.put("uz", "uz");
		lans.put("vi", "vi");
		lans.put("cy", "cy");
		lans.put("xh", "xh");
		lans.put("yi", "yi");
		lans.put("yo", "yo");
		lans.put("zu", "zu");
	}

	/**
	 * Returns the joined translation, or null when the text comes back blank or any step throws.
	 * The question must be non-null, because URL-encoding null throws, and the catch turns that
	 * into null.
	 */
	public static String startTranslate(String from, String to, String question) {
		String translateStr = "";
		try {
			StringUtils.isEmpty(question);
			String googleResult = "";

			// Encodes as UTF-8 in form style, so "a b" becomes "a+b" and each non-ASCII byte
			// becomes a %XX escape, which keeps the text intact inside the q parameter.
			String enContent = URLEncoder.encode(question, "UTF-8");

			String urlStr = "https://translate.google.cn/translate_a/single?client=gtx&sl=" + lans.get(from) + "&tl="
					+ lans.get(to) + "&dt=t&q=" + enContent;
			URL url = new URL(urlStr);
			HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestMethod("GET");
			httpConnection.setRequestProperty("Charset", "UTF-8");
			// Each wait is capped at 5000 ms; a connect or read timeout throws, and the method
			// returns null.
			httpConnection.setConnectTimeout(5000);
			httpConnection.setReadTimeout(5000);
			httpConnection.setRequestProperty("User-Agent", USER_AGENT);
			httpConnection.connect();

			int responseCode = httpConnection.getResponseCode();
			// On any other status googleResult stays empty, so the parse below throws and the
			// method returns null.
			if (responseCode == 200) {

				googleResult = streamToString(httpConnection.getInputStream());
			}

			httpConnection.disconnect();

			// Expects the first item of the top-level array to be an array of segments, each an
			// array whose index 0 is translated text. For [[["Bon","Good"],["jour","day"]]] the
			// loop yields "Bonjour", with nothing added between the pieces.
			JSONArray jsonArray = new JSONArray(googleResult).getJSONArray(0);

			for (int i = 0; i < jsonArray.length(); i++) {
				translateStr += jsonArray.getJSONArray(i).getString(0);
			}

			// isNoneBlank with one argument is false for null, empty or whitespace-only text, so a
			// blank translation is also reported as null.
			if (StringUtils.isNoneBlank(translateStr)) {
				return translateStr;
			} else {
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getTranslateLang(String countryName) {
		String lang = "";

		return lang;
	}

	/*
	 * 从输入流中读取全部内容并转为字符串，失败时返回 null
	 */
	public static String streamToString(InputStream is) {

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copies in 1024-byte chunks until read returns -1 at end of stream; only len bytes of
			// each chunk are written, so a short last read adds no stale bytes.
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			// Closes the stream it was given, so the caller must not read from it afterwards.
			is.close();
			byte[] byteArray = out.toByteArray();
			// The endpoint answers in UTF-8, whatever the JVM's default charset.
			return new String(byteArray, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// A read error gives null, which startTranslate then cannot parse, so that call
			// returns null too.
			return null;
		}
	}

}
