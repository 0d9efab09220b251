package com.ixnotec.http_2_0.service;

import java.util.HashMap;
import java.util.Map;

public class NcsLanguage {

    /**
     * Keys pair a three-letter language code with a three-letter region code, such as "eng-USA".
     */
    public static Map<String, String> lans = new HashMap<>();

    public static String curStatus;

    static {
        lans.put("ara-XWW", "speech-araxww.service.example");
        lans.put("ind-IDN", "speech-indind.service.example");
        // Both CHN entries use the service-cn domain, and cmn-TWN an -alt host.
        lans.put("yue-CHN", "speech-yuechn.service-cn.example");
        lans.put("ces-CZE", "speech-cescze.service.example");
        lans.put("dan-DNK", "speech-dandnk.service.example");
        lans.put("nld-NLD", "speech-nldnld.service.example");
        lans.put("eng-USA", "speech-engusa.service.example");
        lans.put("fin-FIN", "speech-finfin.service.example");
        lans.put("fra-FRA", "speech-frafra.service.example");
        lans.put("deu-DEU", "speech-deudeu.service.example");
        lans.put("ell-GRC", "speech-ellgrc.service.example");
        lans.put("hin-IND", "speech-hinind.service.example");
        lans.put("hun-HUN", "speech-hunhun.service.example");
        lans.put("ita-ITA", "speech-itaita.service.example");
        lans.put("jpn-JPN", "speech-jpnjpn.service.example");
        lans.put("kor-KOR", "speech-korkor.service.example");
        lans.put("zlm-MYS", "speech-zlmmys.service.example");
        lans.put("cmn-CHN", "speech-cmnchn.service-cn.example");
        lans.put("cmn-TWN", "speech-cmntwn-alt.service.example");
        lans.put("pol-POL", "speech-polpol.service.example");
        lans.put("por-PRT", "speech-porprt.service.example");
        lans.put("ron-ROU", "speech-ronrou.service.example");
        lans.put("rus-RUS", "speech-rusrus.service.example");
        lans.put("spa-ESP", "speech-spaesp.service.example");
        lans.put("swe-SWE", "speech-sweswe.service.example");
        lans.put("tha-THA", "speech-thatha.service.example");
        lans.put("tur-TUR", "speech-turtur.service.example");
        lans.put("vie-VNM", "speech-vievnm.service.example");
        curStatus = "";
    }

    /**
     * A null input is treated as empty and yields "". Output is six characters per UTF-16 unit, so
     * a surrogate pair becomes two escapes.
     */
    public static String convert(String src) {
        if (src == null) {
            src = "";
        }
        StringBuffer tmp = new StringBuffer(1000);
        tmp.setLength(0);
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            tmp.append("\\u");
            int j = c >>> 8;
            String temp = Integer.toHexString(j);
            if (temp.length() == 1) {
                tmp.append("0");
            }
            tmp.append(temp);
            j = c & 0xFF;
            temp = Integer.toHexString(j);
            if (temp.length() == 1) {
                tmp.append("0");
            }
            tmp.append(temp);
        }
        return new String(tmp);
    }

}
