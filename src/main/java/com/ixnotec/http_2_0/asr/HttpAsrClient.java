package com.ixnotec.http_2_0.asr;

import com.ixnotec.demo.http.Activities.ASRActivity;
import com.ixnotec.demo.http.Configuration;
import com.ixnotec.demo.http.HttpInterfaceJavaCmdLineSampleApp;
import com.ixnotec.demo.http.util.Log;
import com.ixnotec.http_2_0.service.NcsLanguage;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * The recognizer the socket service drives: reads the settings file as the command line does and
 * keeps ASRActivity running in microphone mode on a thread of its own.
 */
public class HttpAsrClient {
    private static final String TAG = "TAG-HttpAsrClient";

    private static HttpAsrClient instance = null;

    /** The options ASRActivity runs with; ChangeLan changes them in place. */
    private final JSONObject mOptions;

    public static synchronized HttpAsrClient getInstance(String lan) {
        if (instance == null) {
            instance = new HttpAsrClient(lan);
        }
        return instance;
    }

    private HttpAsrClient(String lan) {
        if (!new HttpInterfaceJavaCmdLineSampleApp().readConfig()) {
            Log.e(TAG, "The settings could not be read");
        }
        JSONObject options = new JSONObject();
        try {
            String[] args = StringUtils.isBlank(lan) ? new String[] {"-ar"} : new String[] {"-ar", "-lc", lan};
            HttpInterfaceJavaCmdLineSampleApp.buildOptions(HttpInterfaceJavaCmdLineSampleApp.parseCommandLine(args,
                    HttpInterfaceJavaCmdLineSampleApp.generateCmdLineOptions()), options);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        mOptions = options;
        Thread console = new Thread(() -> ASRActivity.getInstance().start(mOptions), "asr-console");
        console.setDaemon(true);
        console.start();
    }

    public void start(ASRActivity.Listener listener, String lan, String sn) {
        ASRActivity.getInstance().start(listener, lan, sn);
    }

    public void stop(ASRActivity.Listener listener) {
        ASRActivity.getInstance().stop(listener);
    }

    /**
     * The next recognition uses this language and its host.
     */
    public void ChangeLan(String lan) {
        mOptions.put("language", lan);
        Configuration.SERVER_HOST = NcsLanguage.lans.get(lan);
    }
}
