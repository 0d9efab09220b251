package com.ixnotec.demo.http;

/**
 * Settings of the speech service connection. readConfig in HttpInterfaceJavaCmdLineSampleApp
 * fills them from the settings file; the services and io.SocketConnector read them.
 */
public class Configuration {

    public static String APP_ID = null;
    public static String APP_KEY = null;
    public static String SERVER_HOST = null;
    public static String SERVER_PORT = "443";
    public static String SERVER_PROTOCOL = "https";
    public static String PROXY_VERSION = "NmspServlet";
    public static String SERVER_URI = null;
    public static boolean requiresTrustedRootCertificate = true;
    /**
     * Context tag of the NLU model, used when -m is not given.
     */
    public static String CONTEXT_TAG = "M1_A1";
    /**
     * User id that requests carry as uId.
     */
    public static String uid = "YOUR_UID";

    public static String buildURI() {
        return SERVER_PROTOCOL + "://" + SERVER_HOST + ":" + SERVER_PORT + "/" + PROXY_VERSION + "/";
    }

    /**
     * The settings as readConfig logs them; the app key stays out.
     */
    public static String toString2() {
        return "\tAPP_ID: " + APP_ID + "\r\n"
                + "\tSERVER_HOST: " + SERVER_HOST + "\r\n"
                + "\tSERVER_PORT: " + SERVER_PORT + "\r\n"
                + "\tSERVER_PROTOCOL: " + SERVER_PROTOCOL + "\r\n"
                + "\tPROXY_VERSION: " + PROXY_VERSION + "\r\n"
                + "\tSERVER_URI: " + SERVER_URI + "\r\n"
                + "\trequiresTrustedRootCertificate: " + requiresTrustedRootCertificate + "\r\n"
                + "\tCONTEXT_TAG: " + CONTEXT_TAG + "\r\n"
                + "\tuid: " + uid;
    }
}
