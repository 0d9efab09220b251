/*
 * Binds a ServerSocket on the given port and then accepts connections forever on the calling
 * thread, handing each socket to a newly started EchoThread; the constructor returns only if
 * binding fails or accept throws.
 */
package com.ixnotec.http_2_0.service.socket;

import com.ixnotec.demo.http.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoServerThread {
    private static final String TAG = "TAG-EchoServerThread";

    ServerSocket serverSkt = null;

    public EchoServerThread(int port) {
        Log.d(TAG,"服务器代理正在监听，端口："+port);
        try {
            serverSkt = new ServerSocket(port);
        }catch(IOException ex){
            Log.e(TAG,"IOException:" + ex.getMessage());
            return;
        }

        try {
            while (true) {
                Socket clientSocket = serverSkt.accept();
                EchoThread comThread = new EchoThread(clientSocket);
                comThread.start();
            }

        }catch(IOException e){
            Log.e(TAG,"无法接受当前客户连接请求:"+e.getMessage());
        }
    }
}
