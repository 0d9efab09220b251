/*
 * Entry point that turns on debug logging and runs the blocking socket server on port 2225.
 */
package com.ixnotec.http_2_0.service.socket;

import com.ixnotec.demo.http.util.Log;

public class Main{
    public static void main(String args[]) {
        Log.Level = Log.LEVEL.DEBUG;
        EchoServerThread echoServerThread = new EchoServerThread(2225);
    }
}
