/*
 * Receives the events that the whiteboard page sends through notify and routes them. The
 * init-config and doc-data requests are answered natively: the request JSON and the matching
 * DocInfo field are wrapped together and sent back by running an invokeAPI call on the main thread
 * through JsExecutor. The doc-ready event is renamed to the board-created event and, like every
 * unmatched event, is passed to BoardEventListener.onEventNotify.
 */
package com.aliyun.whiteboard.webview;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.aliyun.whiteboard.AliyunWhiteBoard;
import com.aliyun.whiteboard.BoardEventListener;
import com.aliyun.whiteboard.DocInfo;
import com.aliyun.whiteboard.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  JavaScript接口类
 */
public class WebAppInterface {

    private final JsExecutor jsExecutor;
    private final DocInfo docInfo;
    private final BoardEventListener boardEventListener;
    /**
     * JavascriptInterface methods run on a WebView background thread, not the UI thread, so script
     * execution is posted here.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebAppInterface(JsExecutor jsExecutor,DocInfo docInfo, BoardEventListener boardEventListener) {
        this.jsExecutor = jsExecutor;
        this.docInfo = docInfo;
        this.boardEventListener = boardEventListener;
    }

    /**
     *  供JS调用的事件通知入口。
     *      注意：方法名，@JavascriptInterface注解不能随意更改，否则会无法回调。
     */
    @JavascriptInterface
    public void notify(String event_name, String session, String event_data){
        //空过滤
        if (TextUtils.isEmpty(event_name)) {
            // Events without a name are ignored entirely: they are neither answered nor forwarded.
            return;
        }

        //事件处理
        handleJsNotify(event_name, session,event_data);
    }


    /**
     *  内部函数
     *  在主线程中让JS执行nativeCallback，把数据回传给JS
     */
    private void executeNativeCallback(final String data){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // JSONObject.quote turns data into a quoted, escaped JS string literal, so quotes
                // or backslashes in the JSON cannot break the generated call; the result is
                // ignored.
                jsExecutor.executeJS("aliyunBoard.invokeAPI('" + AliyunWhiteBoard.kH5ApiNativeCallback + "', "+JSONObject.quote(data)+")",null);
            }
        });
    }


    /**
     *  内部函数
     *  生成回调函数的数据结构：{"request":..., "response":...}，解析失败时返回空串
     */
    private static String makeCallbackData(String request, String response){
        JSONObject req = null;
        JSONObject rsp = null;
        try {
            // Both inputs must be JSON object text. If request fails to parse, response is not
            // attempted, and either failure leaves a null that makes the method return an empty
            // string.
            req = new JSONObject(request);
            rsp = new JSONObject(response);
        }catch (JSONException e){
            e.printStackTrace();
        }

        String callback_data = "";
        try {
            JSONObject callback_obj = new JSONObject();
            // For example, request {"id":1} with response {} gives
            // {"request":{"id":1},"response":{}}; if either part failed to parse, no partial
            // payload is built.
            if (req == null || rsp == null) return callback_data;
            callback_obj.put("request", req);
            callback_obj.put("response", rsp);
            callback_data = callback_obj.toString();
        }catch (JSONException e){
            e.printStackTrace();
        }

        return callback_data;
    }


    /**
     *  内部函数，处理JS Notify的事件
     *  配置和文档数据的请求直接回调给JS，其余事件回调到boardEventListener.onEventNotify()
     */
    private void handleJsNotify(String eventName, String session, String eventData){
        L.i("aliyunBoardNotify，eventName："+eventName+" session："+session);

        //事件业务处理
        String notifyEventName = eventName;
        boolean callback2UpperLayer = true;
        // Names that match no case keep their original name and are forwarded unchanged.
        switch (eventName){
            case AliyunWhiteBoard.kH2NEventDocReady:
                notifyEventName = AliyunWhiteBoard.kEventBoardCreated;
                break;
            case AliyunWhiteBoard.kH2NEventInitConfig:
                // An empty string from a parse failure is still sent, so the page gets an
                // invokeAPI call carrying an empty string rather than no reply.
                String docInfoData = makeCallbackData(eventData,docInfo.configData);
                executeNativeCallback(docInfoData);
                callback2UpperLayer = false;
                break;
            case AliyunWhiteBoard.kH2NEventGetDocData:
                String docData = makeCallbackData(eventData,docInfo.docData);
                executeNativeCallback(docData);
                callback2UpperLayer = false;
                break;
        }
        // Answered requests stop here, so the listener never sees the init-config or doc-data
        // events.
        if(!callback2UpperLayer) return;   //已经由Native层处理的事件，不会回调到上层。

        //回调到上层业务
        if(boardEventListener!=null) {
            // session and eventData pass through untouched; only the event name may have been
            // changed.
            boardEventListener.onEventNotify(notifyEventName, session, eventData);
        }
    }
}
