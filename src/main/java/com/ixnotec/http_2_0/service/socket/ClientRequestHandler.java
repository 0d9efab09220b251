/*
 * Turns pipe-delimited text commands from a client into speech-recognition and translation calls,
 * and writes the replies to the client's PrintStream. messageHandler parses a command, gets an
 * HttpAsrClient for the language, and on a press ("start") or release ("stop") blocks on a
 * CountDownLatch. The result listener writes the reply and counts that latch down. A release also
 * starts a monitor thread that, if no result arrives within mConnectionTimeout ms, counts the
 * latch down and sends "2" through the same listener. The latch, timeout flag, token, language and
 * output stream are instance fields shared by the calling thread, the listener callback and the
 * monitor.
 */
package com.ixnotec.http_2_0.service.socket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.GoogleTranslate;
import com.ixnotec.demo.http.Activities.ASRActivity;
import com.ixnotec.demo.http.util.Log;
import com.ixnotec.http_2_0.asr.HttpAsrClient;
import com.ixnotec.http_2_0.service.NcsLanguage;

import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ClientRequestHandler {
    private static final String TAG = "TAG-ClientRequestHandler";

    Object obj=new Object();
    private int msg_type=0;
    /**
     * Token taken from a stop command and copied into every reply ResultVO by the listener.
     */
    private String flag;
    /**
     * Recognition language, cmn-Hans-CN until a command carries one; it keeps the last value seen
     * across calls.
     */
    private String lan="cmn-Hans-CN";
    private String sn;
    private PrintStream out=null;
    private String msg;

    /**
     * Cleared by the listener on any result; the monitor sends its timeout reply only while this
     * is still true.
     */
    private volatile boolean timeOut_t=true;
    /**
     * Replaced on each start. messageHandler waits on it while the listener or the monitor counts
     * it down, so all of them must read the current instance through this field.
     */
    private volatile CountDownLatch down=new CountDownLatch(1);//倒计时器, one a press
    /**
     * 阻塞等待。
     * @param msg
     * @param out
     */
    public void messageHandler(String msg,PrintStream out) {
        // msg and out are kept in fields so the listener, which is called outside this method, can
        // log the message and write to the stream.
        this.msg = msg;
        Log.d(TAG,"当前消息："+msg+"         当前状态："+msg_type);
        this.out = out;
        HttpAsrClient asrClient =null;
         if(msg==null|| msg.trim().equals("")|| msg.trim().equalsIgnoreCase("null")){//合法性校验
             return;
        }

        // Examples: start|en-US|SN1 sets lan en-US and sn SN1; stop|tok|en-US sets flag tok and
        // lan en-US; changeLan|ja-JP sets lan ja-JP.
        String [] temp_ar=msg.split("\\|");
        if(temp_ar[0].equals("stop")&&temp_ar.length>2){// stop|token|lan
            flag=temp_ar[1];
            lan=temp_ar[2];
        }else if(temp_ar!=null&&temp_ar.length>2){
            lan=temp_ar[1];
            sn=temp_ar[2];
        }else if(temp_ar!=null&&temp_ar.length>1){
            lan=temp_ar[1];
        }

        // Fetched after parsing so the client matches the language just read from the command.
        asrClient=HttpAsrClient.getInstance(lan);

        if(temp_ar[0].equals("start")){
            Log.d(TAG,"++++++++++++++++++++=按下+++++++++++++++++++++++=");
            timeOut_t=true;// each press waits for its own result
            down=new CountDownLatch(1);
            // A monitor left over from an earlier release reads the down field when it wakes, so
            // it is interrupted here before it can count down or answer for this press.
            if(stop_t!=null){
                stop_t.interrupt();
            }
            if(asrClient!=null) {
                asrClient.start(onReslutListener, lan,sn);
            }
            try {  down.await(mConnectionTimeout, TimeUnit.MILLISECONDS);// a press with no release ends too
                Log.d(TAG,"+++++++++++++start+++++down.await()+++++++++++++++++++++=");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }else if(msg.indexOf("stop")!=-1&&msg.indexOf("quick")==-1) {
            if(stop_t!=null){
                stop_t.interrupt();
            }
            // The monitor starts before the stop request, so a result that never arrives still
            // releases the wait below after mConnectionTimeout ms.
            stop_t=new Thread(null, onUpTimeoutMonitor, "up-monitor-thread");
            stop_t.start();
            if(temp_ar!=null&&temp_ar.length>2){
                flag=temp_ar[1];
                lan=temp_ar[2];
            }
            Log.d(TAG,"++++++++++++++++++++=抬起+++++++++++++++++++++++=");
            if(asrClient!=null) {
                asrClient.stop(onReslutListener);
            }
            try {
                // No time limit here; the wait ends when the listener writes a reply or the
                // monitor's timeout fires.
                down.await();
                Log.d(TAG,"+++++++++++++stop+++++down.await()+++++++++++++++++++++=");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }else if(msg.equals("stop_quick")) {
            Log.d(TAG,"++++++++++++++++++++=抬起太快+++++++++++++++++++++++=");
            if(asrClient!=null) {
                asrClient.stop(onReslutListener);
            }
            Log.d(TAG,"+++++++++++++stop_quick+++++down.await()+++++++++++++++++++++=");
        }else if(msg.indexOf("init_resource")==-1){
            if(msg.indexOf("changeLan")!=-1){
                Log.d(TAG,"changeLan");
                if(temp_ar!=null&&temp_ar.length>1){
                    lan=temp_ar[1];
                }
                if(asrClient!=null){
                    asrClient.ChangeLan(lan);
                }
            }else if(msg.indexOf("translate")!=-1){
                Log.d(TAG,"translate");
                // Expects translate|token|from|to|text; any other part count is dropped without a
                // reply.
                if(temp_ar!=null&&temp_ar.length==5){
                    try {
                        String token=temp_ar[1];
                        String from_lan=temp_ar[2];
                        String to_lan=temp_ar[3];
                        String question=temp_ar[4];
                        String result=GoogleTranslate.startTranslate(from_lan,to_lan,question);
                        ObjectMapper translate_mapper = new ObjectMapper();
                        ResultVO resultVO = new ResultVO();
                        resultVO.setToken(token);
                        String text=this.convert(result);
                         result = translate_mapper.writeValueAsString(resultVO);
                            result=result.replace("textvalue",text);
                            byte[] responseBuffer = result.getBytes();
                        if(out!=null) {
                            out.write(responseBuffer, 0, responseBuffer.length);
                        }
                    }catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }



    /**
     * 智能语音监听器
     */
    private final ASRActivity.Listener onReslutListener=new ASRActivity.Listener() {
        @Override
        public void onReslut(String result) {
            // Set first so a monitor that wakes later skips its timeout reply; the monitor's own
            // "2" reply also passes through here.
            timeOut_t=false;
            Log.d(TAG,"==========msg======="+msg+"[本次结果]"+result+"   [语种]"+lan+"   [token]"+flag);
            // When there is no output stream nothing is written and the latch is not counted down,
            // so the waiter depends on its timeout or on the monitor.
            if(out!=null){
                ObjectMapper mapper = new ObjectMapper();
                ResultVO resultVO = new ResultVO();
                resultVO.setToken(flag);
                if (StringUtils.isNotBlank(result)) {
                    // Spoken names of punctuation, in simplified and traditional spellings plus
                    // some variants, are replaced by full-width punctuation marks.
                    result = result.replaceAll("句號", "。");//0x3002
                    result = result.replaceAll("句号",  "。");//0x3002
                    result = result.replaceAll("剧号","。");//0x3002
                    result = result.replaceAll("劇號", "。");//0x3002
                    result = result.replaceAll("問號", "？");//0xff1f
                    result = result.replaceAll("问号", "？");//0xff1f
                    result = result.replaceAll("逗號", "，");//0xff0c
                    result = result.replaceAll("逗号","，");//0xff0c
                    result = result.replaceAll("逗点","，");//0xff0c
                    result = result.replaceAll("逗點","，");//0xff0c
                    result = result.replaceAll("豆号","，");//0xff0c
                    result = result.replaceAll("顿号","、");//0x3001
                    result = result.replaceAll("頓號", "、");//0x3001
                    result = result.replaceAll("感歎號","！");//0xff01
                    result = result.replaceAll("感叹号", "！");//0xff01
                    result = result.replaceAll("驚歎號", "！");//0xff01
                    result = result.replaceAll("感嘆號", "！");//0xff01
                    result = result.replaceAll("驚嘆號", "！");//0xff01
                    result = result.replaceAll("惊叹号", "！");//0xff01
                    result = result.replaceAll("分号", "；");//0xff1b
                    result = result.replaceAll("分號","；");//0xff1b
                    result = result.replaceAll("冒号","：");//0xff1a
                    result = result.replaceAll("冒號","：");//0xff1a
                    result = result.replaceAll("省略号","。。。。。。");//省略号
                    result = result.replaceAll("省略號", "。。。。。。");//省略号
                    if(result.length()==1){//单个字符时直接编码后返回
                        try{
                            String text=convert(result);
                             result = mapper.writeValueAsString(resultVO);
                             result=result.replace("textvalue",text);
                            byte[] responseBuffer = result.getBytes();
                            out.write(responseBuffer, 0, responseBuffer.length);
                            down.countDown();
                        }catch (JsonProcessingException e){
                            e.printStackTrace();
                        }
                    }else{
                        try{
                            // For languages listed in NcsLanguage.lans the text is escaped and
                            // spliced in the same way as the translate reply; other languages are
                            // written by Jackson as a normal JSON string.
                            if(NcsLanguage.lans.keySet().contains(lan)){
                                String text=convert(result);
                                result = mapper.writeValueAsString(resultVO);
                                result=result.replace("textvalue",text);

                            }else{
                                resultVO.setText(result);
                                result = mapper.writeValueAsString(resultVO);
                            }
                            byte[] responseBuffer = result.getBytes();
                            out.write(responseBuffer, 0, responseBuffer.length);
                            down.countDown();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }else{//空结果时返回1
                    try {
                        // A blank result is answered with the bare text 1, not with JSON.
                        byte[] responseBuffer = ("1").getBytes();
                        out.write(responseBuffer, 0, responseBuffer.length);
                        down.countDown();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * 监听网络超时的线程
     */
    Thread stop_t;
    /**
     * Static, so the monitors of every handler instance wait on one lock; this class never
     * notifies it, so each wait ends by timeout or by interrupt.
     */
    private static volatile Object mConnectionWaitLock = new Object();
    /**
     * Milliseconds; this value caps both the wait after a start and the monitor's wait.
     */
    protected int mConnectionTimeout = 10000;
    protected volatile boolean mConnectionTimedOut = false;

    /**
     * Runs on a new up-monitor-thread for each release. If the full timeout passes while no result
     * has arrived, it counts down the current latch and pushes "2" through the listener as the
     * reply; if a later press or release interrupts it, it only logs.
     */
    Runnable onUpTimeoutMonitor=new Runnable() {
    @Override
    public void run() {
        mConnectionTimedOut = false;
        synchronized (mConnectionWaitLock) {
            try {
                mConnectionWaitLock.wait(mConnectionTimeout);
                mConnectionTimedOut = true;
                if(timeOut_t) {
                    down.countDown();
                    onReslutListener.onReslut("2");
                    Log.d(TAG,"执行完成 网络超时，返回2");
                }
                } catch (InterruptedException e) {
                    Log.e(TAG, "Connection timer interrupted.");
            }
        }
    }
    };

    /** 把字符串转换成 Unicode 码 */
    public static String string2Unicode(String str){
        StringBuffer unicode = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            unicode.append(String.format("\\u%04x", (int) c));
        }
        return unicode.toString();
    }


    public   String convert(String utfString){
        if(utfString==null) {utfString="";}
        StringBuffer sb = new StringBuffer(1000);
        sb.setLength(0);
        for( int i=0; i<utfString.length(); i++ ){
            char c = utfString.charAt( i );
            sb.append( "\\u" );
            int j = (c>>>8);
            String tmp = Integer.toHexString(j);
            if( tmp.length() == 1 ){	sb.append( "0" );}
            sb.append( tmp );
            j = (c & 0xFF);
            tmp = Integer.toHexString( j);
            if( tmp.length()== 1 ) sb.append("0");
            sb.append( tmp );
        }
        return (new String(sb));
    }

}
