/*
 * Collects the timings of one transaction in public fields that callers fill. It then appends them
 * as one tab-separated line of key=value pairs, led by a local timestamp with milliseconds.
 */
package com.ixnotec.demo.http.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Summary of one transaction; writeToFile appends it as one line to transactions.log in the
 * working directory.
 */
public class LogData {

    private static final String TAG = "TAG-LogData";
    private static final String FILE_NAME = "transactions.log";

    public String sessionId = null;
    public float timeToConnect = 0f;
    public float timeToFirstResponse = 0f;
    public float timeToFinalResponse = 0f;
    public float totalTrxnDuration = 0f;
    public float audioDuration = 0f;

    public void writeToFile() {
        // FileWriter in append mode adds to the file, creating it if it is absent, and
        // try-with-resources closes it after each line.
        try (PrintWriter out = new PrintWriter(new FileWriter(FILE_NAME, true))) {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
                    + "\tsession_id=" + sessionId
                    + "\ttime_to_connect=" + timeToConnect
                    + "\ttime_to_first_response=" + timeToFirstResponse
                    + "\ttime_to_final_response=" + timeToFinalResponse
                    + "\ttotal_transaction_duration=" + totalTrxnDuration
                    + "\taudio_duration=" + audioDuration);
        } catch (IOException e) {
            // A failed write is only logged, so the caller carries on without that log line.
            Log.e(TAG, e.getMessage());
        }
    }
}
