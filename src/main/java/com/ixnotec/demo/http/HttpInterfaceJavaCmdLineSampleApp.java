/*
 * Command-line entry point that parses arguments with Apache Commons CLI, loads connection
 * settings from a JSON file into the static Configuration fields, and runs one request activity.
 * In main, help and verbosity are handled first, then the config path is set and the parsed
 * options are copied into a JSONObject. Only after that does readConfig run, and the single
 * command flag picks which launch method receives the JSONObject. Because buildOptions runs before
 * readConfig, any Configuration value it reads is the one in place before the file is loaded. Each
 * launch method logs the options and ends the JVM once its activity returns.
 */
package com.ixnotec.demo.http;

import com.ixnotec.demo.http.Activities.NLUActivity;
import com.ixnotec.demo.http.Activities.RUPActivity;
import com.ixnotec.demo.http.Activities.TTSActivity;
import com.ixnotec.demo.http.Activities.TextNLUActivity;
import com.ixnotec.demo.http.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpInterfaceJavaCmdLineSampleApp {

    /**
     * Tag passed to every Log call in this class.
     */
    private final static String TAG = "TAG-HttpInterfaceJavaCmdLineSampleApp";
    /**
     * Default file name, resolved against the working directory. main replaces it with the
     * --config-file value before readConfig runs.
     */
    protected String mConfigFile = Defaults.configFile;
    protected String mHostname = null;
    protected String mNMAID = null;
    protected String mAppKey = null;
    protected String mApiVersion = null;
    protected String mProtocol = null;
    /**
     * Has no initializer, so like the other settings it is null until readConfig stores the
     * optional "port" key.
     */
    protected String mPort ;
    /**
     * readConfig copies this into Configuration.requiresTrustedRootCertificate. The
     * --disable-trusted-root flag only reaches the JSON options and does not change this field.
     */
    protected Boolean mRequiresTrustedRootCertificate = true;

    /**
     * Static, non-final fallback values read by main and buildOptions when an option is not given
     * on the command line.
     */
    public static class Defaults {
        public static String configFile = "config.json";
        /**
         * In milliseconds. buildOptions turns it into the string "60000" as the option default and
         * parses it back to an int.
         */
        public static int txnTimeout = 60000; // 60 seconds
        public static String languageCode = "cmn-TWN";
        public static String languageTopic = "Dictation";
        /**
         * Evaluated once at class initialization and joined with " - ". A missing system property
         * would appear as the text "null" in the result.
         */
        public static String deviceModel = System.getProperty("os.arch") + " - " +
                System.getProperty("os.name") + " - " +
                System.getProperty("os.version");
    }

    /**
     * Returns true only if the file is read, parsed and stored without error. On any failure it
     * prints a message to standard output and returns false. The three required keys are all read
     * before any Configuration field is written, so a file lacking one of them leaves
     * Configuration untouched.
     */
    public boolean readConfig() {

        File configFile = new File(mConfigFile);
        boolean ret = false;

        try {
            FileInputStream fis = new FileInputStream(configFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));

            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops line terminators. Appending '\n' keeps the original line breaks, so
            // positions in JSON parse error messages still match the file.
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }

            // Closing the FileInputStream also releases the reader wrapped around it. It is
            // reached only when every line was read without an exception.
            fis.close();

            // Read the configuration
            JSONObject json = new JSONObject(sb.toString());
            // getString throws JSONException when a key is missing. That exception is caught below
            // and turns into a false return.
            mHostname = json.getString("hostname");
            mNMAID = json.getString("nmaid");
            mAppKey = json.getString("appKey");
            // With a null default, optString yields null when the key is absent. The null checks
            // below then keep whatever value Configuration already holds.
            mApiVersion = json.optString("apiVersion", null);
            mProtocol = json.optString("protocol", null);
            // The port stays a string, exactly as given in the file.
            mPort = json.optString("port" , null);

            Configuration.APP_KEY = mAppKey;
            Configuration.APP_ID = mNMAID;
            Configuration.SERVER_HOST = mHostname;

            // use the api version, protocol and port from the
            // configuration as overrides if provided
            if (mApiVersion != null) {
                Configuration.PROXY_VERSION = mApiVersion;
            }

            if (mProtocol != null) {
                Configuration.SERVER_PROTOCOL = mProtocol;
            }
            if ( null != mPort){
                Configuration.SERVER_PORT = mPort ;
            }


            // Assigned unconditionally, unlike the optional overrides above.
            Configuration.requiresTrustedRootCertificate = mRequiresTrustedRootCertificate;

            // Build the server URI
            Configuration.SERVER_URI = Configuration.buildURI();
            System.out.println();
            Log.i(TAG, "Configuration: \r\n" + Configuration.toString2());

            ret = true;
        }
        catch (FileNotFoundException e1) {
            System.out.println("File not found. [" + configFile.toString() + "]");
        }
        catch (IOException e2) {
            System.out.println("IOException [" + e2.getMessage() + "]");
        }
        catch (JSONException e3) {
            System.out.println("Error parsing configuration file [" + e3.getMessage() + "]");
        }

        return ret;
    }

    /**
     * Pretty-prints the options with an indent of 4 and then exits with status 0.
     */
    protected void launchASRActivity(JSONObject options) throws JSONException{
        Log.i(TAG, "Options: \r\n" + options.toString(4));

        System.exit(0);
    }

    /**
     * System.exit is reached only if start returns normally. A thrown exception propagates to
     * main's catch, which logs it and returns instead.
     */
    protected void launchNLUActivity(JSONObject options) throws JSONException {
        Log.i(TAG, "Options: \r\n" + options.toString(4));
        NLUActivity recognizerActivity = new NLUActivity();
        recognizerActivity.start(options);
        System.exit(0);
    }

    protected void launchTextNLUActivity(JSONObject options) throws JSONException {
        Log.i(TAG, "Options: \r\n" + options.toString(4));
        TextNLUActivity recognizerActivity = new TextNLUActivity();
        recognizerActivity.start(options);
        System.exit(0);
    }

    protected void launchTTSActivity(JSONObject options) throws JSONException {
        Log.i(TAG, "Options: \r\n" + options.toString(4));
        TTSActivity ttsActivity = new TTSActivity();
        ttsActivity.start(options);
        System.exit(0);
    }

    protected void launchRUPActivity(JSONObject options) throws JSONException {
        Log.i(TAG, "Options: \r\n" + options.toString(4));
        RUPActivity rupActivity = new RUPActivity();
        rupActivity.start(options);
        System.exit(0);
    }

    /**
     * The five commands share one OptionGroup, so DefaultParser rejects a command line that names
     * two of them. The group is not required, which means a run with no command still parses.
     * Options built with hasArg take a value, and the rest are presence flags.
     */
    public static Options generateCmdLineOptions() {
        Options options = new Options();

        // help
        options.addOption(Option.builder("h")
                .argName("help")
                .required(false)
                .longOpt("help")
                .desc("Display help")
                .build());

        // commands
        OptionGroup commands = new OptionGroup();
        // Short names can be several characters long. main and buildOptions test options by their
        // long names, and hasOption accepts either form.
        commands.addOption(Option.builder("ntr")
                .argName("nlu-text-request")
                .required(false)
                .longOpt("nlu-text-request")
                .desc("Command - NLU Text Request")
                .build());
        commands.addOption(Option.builder("nar")
                .argName("nlu-asr-request")
                .required(false)
                .longOpt("nlu-asr-request")
                .desc("Command - NLU ASR Request")
                .build());
        commands.addOption(Option.builder("ar")
                .argName("asr-request")
                .required(false)
                .longOpt("asr-request")
                .desc("Command - ASR Request")
                .build());
        commands.addOption(Option.builder("tts")
                .argName("tts-request")
                .required(false)
                .longOpt("tts-request")
                .desc("Command - TTS Request")
                .build());
        commands.addOption(Option.builder("rup")
                .argName("reset-user-profile")
                .required(false)
                .longOpt("reset-user-profile")
                .desc("Command - Reset User Profile Request")
                .build());
        options.addOptionGroup(commands);

        // general options
        options.addOption(Option.builder("cf")
                .argName("config-file")
                .hasArg()
                .required(false)
                .longOpt("config-file")
                .desc("Configuration file to use. Default is config.json")
                .build());

        // The value becomes "mixnlu-model" in the JSON options. Without it, buildOptions falls
        // back to Configuration.CONTEXT_TAG.
        options.addOption(Option.builder("m")
                .argName("mixnlu-model")
                .hasArg()
                .required(false)
                .longOpt("mixnlu-model")
                .desc("Name of your Mix.nlu model")
                .build());

        options.addOption(Option.builder("nt")
                .argName("nlu-text")
                .hasArg()
                .required(false)
                .longOpt("nlu-text")
                .desc("Text to be interpreted")
                .build());

        options.addOption(Option.builder("tt")
                .argName("tts-text")
                .hasArg()
                .required(false)
                .longOpt("tts-text")
                .desc("Text to be converted to speech")
                .build());

        // Flag only. Its presence becomes the boolean "tts-ssml".
        options.addOption(Option.builder("ssml")
                .argName("tts-ssml")
                .required(false)
                .longOpt("tts-ssml")
                .desc("Specify if tts text is in ssml format")
                .build());

        options.addOption(Option.builder("ttv")
                .argName("tts-voice")
                .hasArg()
                .required(false)
                .longOpt("tts-voice")
                .desc("TTS voice talent. Available voices can be found here: https://developer.ixnotec.com/public/index.php?task=supportedLanguages")
                .build());

        options.addOption(Option.builder("ttg")
                .argName("tts-genre")
                .hasArg()
                .required(false)
                .longOpt("tts-genre")
                .desc("TTS Genre. Requires PS customization and special server-side provisioning. This is not commonly used.")
                .build());

        options.addOption(Option.builder("lc")
                .argName("language-code")
                .hasArg()
                .required(false)
                .longOpt("language-code")
                .desc("Language code to use (default is eng-USA)")
                .build());

        options.addOption(Option.builder("lt")
                .argName("language-topic")
                .hasArg()
                .required(false)
                .longOpt("language-topic")
                .desc("Language topic to use (default is nma_dm_main). Supported values: nma_dm_main, Dictation, WebSearch, DTV")
                .build());

        options.addOption(Option.builder("sd")
                .argName("disable-start-of-speech-detection")
                .required(false)
                .longOpt("disable-start-of-speech-detection")
                .desc("Disable start of speech detection")
                .build());

        options.addOption(Option.builder("ws")
                .argName("word-by-word-streaming")
                .required(false)
                .longOpt("word-by-word-streaming")
                .desc("Enable word-by-word streaming")
                .build());

        options.addOption(Option.builder("opus")
                .argName("opus-encoded")
                .required(false)
                .longOpt("opus-encoded")
                .desc("Send opus encoded audio for ASR based transctions")
                .build());

        options.addOption(Option.builder("adpcm")
                .argName("adpcm-encoded")
                .required(false)
                .longOpt("adpcm-encoded")
                .desc("When using batch-mode, specify if the audio files are in ima-adpcm format. When using this option, speech end-pointing and opus-encoding are not available.")
                .build());

        options.addOption(Option.builder("lnf")
                .argName("low-nibble-first")
                .required(false)
                .longOpt("low-nibble-first")
                .desc("When providing adpcm audio, specify this flag if the audio is encoded with low nibble first. The default is high nibble first.")
                .build());

        // Copied into the JSON options only when given.
        options.addOption(Option.builder("wup")
                .argName("wake-up-phrase")
                .hasArg()
                .required(false)
                .longOpt("wake-up-phrase")
                .desc("Provide a wake up phrase to be recognized and filtered out of final recognition response")
                .build());

        // The value is a file path. buildOptions uses it both for the "batch-mode" boolean and as
        // "audio-source".
        options.addOption(Option.builder("b")
                .argName("batch-mode")
                .hasArg()
                .required(false)
                .longOpt("batch-mode")
                .desc("Specify file of text strings to submit for interpretation")
                .build());

        // Must be an integer. buildOptions runs Integer.parseInt on it, and a non-numeric value
        // throws NumberFormatException, which main catches and logs.
        options.addOption(Option.builder("t")
                .argName("txn-timeout")
                .hasArg()
                .required(false)
                .longOpt("txn-timeout")
                .desc("Specify transaction timeout in milliseconds. Default is 5000 (5 sec).")
                .build());

        options.addOption(Option.builder("ap")
                .argName("saved-audio-path")
                .hasArg()
                .required(false)
                .longOpt("saved-audio-path")
                .desc("Path to log captured audio to").build());

        options.addOption(Option.builder("dm")
                .argName("device-model")
                .hasArg()
                .required(false)
                .longOpt("device-model")
                .desc("Provide a value to use for the device model parameter. This is useful for filtering transactions for analysis and QA activities.")
                .build());

        // Only its presence is recorded, as "disable-trusted-root" in the JSON options.
        options.addOption(Option.builder("dtr")
                .argName("disable-trusted-root")
                .required(false)
                .longOpt("disable-trusted-root")
                .desc("Disable trusted root certificate check (use this when connecting to MTL-Dev")
                .build());

        // Takes a value, so after a successful parse getOptionValue("verbose") in main is non-null
        // whenever hasOption("verbose") is true.
        options.addOption(Option.builder("v")
                .argName("verbose")
                .hasArg()
                .required(false)
                .longOpt("verbose")
                .desc("Specify verbosity level of app. Supported options are info, debug, verbose. Default is info.")
                .build());

        return options;
    }

    /**
     * Throws ParseException for an unknown option, a missing option argument, or two commands from
     * the same group.
     */
    public static CommandLine parseCommandLine(String[] args, Options options) throws ParseException {
        CommandLineParser parser = new DefaultParser();
        return parser.parse(options, args);
    }

    /**
     * A null comparator keeps the options in insertion order. A width of 800 keeps each
     * description on one line. The program name shown is the last path element of the code source
     * location, which is the jar's file name when run from a jar.
     */
    public static void printUsage(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.setOptionComparator(null);
        formatter.setWidth(800);
        String path = HttpInterfaceJavaCmdLineSampleApp.class.getProtectionDomain().getCodeSource().getLocation().getFile();
        File f = new File(path);
        String jar = f.getName();
        formatter.printHelp("java -jar " + jar + " --command [OPTIONS]", options);
    }

    /**
     * Puts the options a command line gives the activities into jsonOptions.
     */
    public static void buildOptions(CommandLine cmd, JSONObject jsonOptions) throws JSONException {
        // Only whether --verbose was given is stored here, not its level. main applies the level
        // to Log separately.
        jsonOptions.put("verbose", cmd.hasOption("verbose"));
        jsonOptions.put("disable-trusted-root", cmd.hasOption("disable-trusted-root"));
        jsonOptions.put("device-model", cmd.getOptionValue("device-model", Defaults.deviceModel));
        // main calls this before readConfig, so the fallback is CONTEXT_TAG's value before the
        // config file is loaded.
        jsonOptions.put("mixnlu-model", cmd.getOptionValue("mixnlu-model", Configuration.CONTEXT_TAG));
        // org.json's put with a null value removes the key. Without --nlu-text, "nlu-text" is
        // therefore absent rather than null.
        jsonOptions.put("nlu-text", cmd.getOptionValue("nlu-text", null));
        jsonOptions.put("tts-text", cmd.getOptionValue("tts-text", "Hello World"));
        jsonOptions.put("tts-ssml", cmd.hasOption("tts-ssml"));

        // "tts-voice" and "tts-genre" exist in the JSON only when given, so readers of these
        // options must test for the key.
        if ( cmd.hasOption("tts-voice") ) {
            jsonOptions.put("tts-voice", cmd.getOptionValue("tts-voice"));
        }

        if ( cmd.hasOption("tts-genre") ) {
            jsonOptions.put("tts-genre", cmd.getOptionValue("tts-genre"));
        }

        jsonOptions.put("language", cmd.getOptionValue("language-code", Defaults.languageCode));
        jsonOptions.put("language-topic", cmd.getOptionValue("language-topic", Defaults.languageTopic));

        jsonOptions.put("disable-start-of-speech-detection", cmd.hasOption("disable-start-of-speech-detection"));
        jsonOptions.put("word-by-word-streaming", cmd.hasOption("word-by-word-streaming"));
        if ( cmd.hasOption("wake-up-phrase") ) {
            jsonOptions.put("wake-up-phrase", cmd.getOptionValue("wake-up-phrase"));
        }
        jsonOptions.put("opus-encoded", cmd.hasOption("opus-encoded"));
        jsonOptions.put("adpcm-encoded", cmd.hasOption("adpcm-encoded"));
        // Inverted flag. With no --low-nibble-first, "high-nibble-first" is true, and giving the
        // flag makes it false.
        jsonOptions.put("high-nibble-first", !cmd.hasOption("low-nibble-first"));
        // For "-b inputs.txt" this gives batch-mode true and audio-source "inputs.txt". Without -b
        // it gives false and "microphone".
        jsonOptions.put("batch-mode", cmd.hasOption("batch-mode"));
        jsonOptions.put("audio-source", cmd.getOptionValue("batch-mode", "microphone"));


        // Defaults to the current working directory.
        jsonOptions.put("saved-audio-path", cmd.getOptionValue("saved-audio-path", "."));
        // With no -t this parses "60000" to 60000, while "-t 5s" throws NumberFormatException.
        jsonOptions.put("txn-timeout", Integer.parseInt(cmd.getOptionValue("txn-timeout", String.valueOf(Defaults.txnTimeout))));

        // process options
        jsonOptions.put("request-type", "asr");
    }

    public static void main(String[] args) {

        try {
            // Set before parsing so logging works at DEBUG from the start. The verbosity checks
            // below can only re-set DEBUG or switch to VERBOSE. For example, "-v info" or any
            // unknown value leaves the level at DEBUG.
            Log.Level = Log.LEVEL.DEBUG;
            Options options = generateCmdLineOptions();

            CommandLine cmd = parseCommandLine(args, options);
            JSONObject jsonOptions = new JSONObject();

            // Checked before the config file is read, so --help works even when no config file
            // exists.
            if ( cmd.hasOption("help") ) {
                printUsage(options);
                System.exit(0);
            }

            if ( cmd.hasOption("verbose")) {
                String verbosity  = cmd.getOptionValue("verbose");
                if ( verbosity.equalsIgnoreCase("debug") ) {
                    Log.Level = Log.LEVEL.DEBUG;
                }
                if ( verbosity.equalsIgnoreCase("verbose") ) {
                    Log.Level = Log.LEVEL.VERBOSE;
                }
            }


            HttpInterfaceJavaCmdLineSampleApp app = new HttpInterfaceJavaCmdLineSampleApp();
            // Must be assigned before readConfig, which opens whatever path this field holds.
            app.mConfigFile = cmd.getOptionValue("config-file", Defaults.configFile);
            buildOptions(cmd, jsonOptions);

            // The settings file is read before any command; readConfig says what went wrong.
            if (!app.readConfig()) {
                // Returns without System.exit, so the JVM ends normally after readConfig has
                // printed its error.
                return;
            }

            // The option group guarantees that at most one of these tests is true. The order here
            // only decides which launch method runs.
            if (cmd.hasOption("nlu-text-request")) {
                app.launchTextNLUActivity(jsonOptions);
            } else if (cmd.hasOption("nlu-asr-request")) {
                app.launchNLUActivity(jsonOptions);
            } else if (cmd.hasOption("tts-request")) {
                app.launchTTSActivity(jsonOptions);
            } else if (cmd.hasOption("reset-user-profile")) {
                app.launchRUPActivity(jsonOptions);
            } else {
                // Reached when no command flag was given, so ASR is the default command.
                app.launchASRActivity(jsonOptions);
            }
        }
        catch (Exception e) {
            // Catches everything, including ParseException, NumberFormatException and
            // JSONException, and logs only the message, which may be null.
            Log.e(TAG, e.getMessage());
        }
    }
}
