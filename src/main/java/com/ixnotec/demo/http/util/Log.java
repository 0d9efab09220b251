/*
 * Prints timestamped, ANSI-coloured log lines to a UTF-8 standard output and can also forward them
 * to commons-logging. Each public method checks isShowLog together with a threshold on the shared
 * static Level before calling the private printer, and checks isShowFielLog separately, so both
 * outputs can be on together.
 */
package com.ixnotec.demo.http.util;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.LogFactory;
import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;

public class Log {
    /**
     * Comparisons below use this declaration order: ERROR, WARNING, DEBUG, INFO, VERBOSE.
     */
    static public enum LEVEL {
        ERROR, WARNING, DEBUG, INFO, VERBOSE
    }

    private static org.apache.commons.logging.Log log = LogFactory.getLog(Log.class);

    public static boolean isShowLog = true;

    public static boolean isShowFielLog = false;

    public static LEVEL Level = LEVEL.DEBUG;

    /**
     * getAndSet(true) lets only the first caller, across threads, run AnsiConsole.systemInstall.
     */
    private static AtomicBoolean installed = new AtomicBoolean();

    /**
     * Autoflush is on, so each println reaches the console at once.
     */
    private static PrintWriter stdout = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8),
            true);

    private static void log(LEVEL level, String tag, String msg) {

        if (!installed.getAndSet(true)) {
            AnsiConsole.systemInstall();
        }

        // A new formatter per call, since SimpleDateFormat must not be shared between threads.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());

        // The level shows in the default colour, the time in red, the tag in blue and the message
        // in green.
        stdout.println(
                Ansi.ansi().a(level + ": ").fgRed().a("[" + time + "]: ").fgBlue().a(tag + " - ").fgGreen().a(msg));
    }

    public static void e(String tag, String msg) {
        if (isShowLog) {
            log(LEVEL.ERROR, tag, msg);
        }
        if (isShowFielLog)
            log.error(tag + "-" + msg);
    }

    public static void w(String tag, String msg) {
        // Prints at every Level from WARNING on in enum order, so only ERROR holds warnings back.
        if (isShowLog && (Level == LEVEL.VERBOSE || LEVEL.WARNING.compareTo(Level) <= 0)) {
            log(LEVEL.WARNING, tag, msg);
        }
        if (isShowFielLog)
            log.warn(tag + "-" + msg);

    }

    /**
     * Level.compareTo(DEBUG) <= 0 holds for ERROR, WARNING and DEBUG; with VERBOSE added, only
     * INFO hides debug lines.
     */
    public static void d(String tag, String msg) {
        if (isShowLog && (Level == LEVEL.VERBOSE || Level.compareTo(LEVEL.DEBUG) <= 0)) {

            log(LEVEL.DEBUG, tag, msg);
        }
        if (isShowFielLog)
            log.debug(tag + "-" + msg);
    }

    public static void i(String tag, String msg) {
        // Every Level passes this test, since ERROR through INFO compare at or below INFO and
        // VERBOSE is named.
        if (isShowLog && (Level == LEVEL.VERBOSE || Level.compareTo(LEVEL.INFO) <= 0)) {
            log(LEVEL.INFO, tag, msg);
        }
        if (isShowFielLog)
            log.info(tag + "-" + msg);
    }

    /**
     * Console only, and only when Level is VERBOSE; nothing goes to the file log.
     */
    public static void v(String tag, String msg) {
        if (isShowLog && Level == LEVEL.VERBOSE) {
            log(LEVEL.VERBOSE, tag, msg);
        }
    }

}
