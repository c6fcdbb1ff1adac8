/*
 * Builds a whiteboard facade around a web view. Each constructor registers a WebAppInterface under
 * the JavaScript name aliyunBoardJS, wires it to an internal listener, and then wraps the web view
 * in an AliyunWhiteBoardView. Every other public method delegates to that view, so callers add
 * getBoardRenderView to a layout, call start to load the page, and forward lifecycle calls. Events
 * from the page pass through the internal listener, which reacts to ALIYUNBOARD_FIT by having the
 * view read page state, then relays every event to the caller's listener.
 */
package com.aliyun.whiteboard;

import android.content.Context;
import android.view.View;

import com.aliyun.whiteboard.accelerate.IWhiteBoardAccelerate;
import com.aliyun.whiteboard.utils.ConfigsUtils;
import com.aliyun.whiteboard.utils.L;
import com.aliyun.whiteboard.webview.DefaultWebView;
import com.aliyun.whiteboard.webview.IWhiteboardWebView;
import com.aliyun.whiteboard.webview.WebAppInterface;

public class AliyunWhiteBoard{
    public static final String kEventBoardCreated = "E_BoardCreated";
    /**
     *webview 收到来自JS的消息，表示JS环境已经初始化完毕
     */
    public static final String kH2NEventJSReady ="ALIYUNBOARD_JSAPI_READY";
    /**
     *来自js的通知,JS通知Native,Notify文档数据以及配置数据已经回填完毕
     */
    public static final String kH2NEventDocReady ="ALIYUNBOARD_READY";
    /**
     *来自js的通知, Native Event通知JS，需要Native将daa/config通过JS API写入
     */
    public static final String kH2NEventInitConfig ="ALIYUNBOARD_INIT_CONFIG";
    /**
     *来自js的通知, 通知native, formData以及modelInfo是否发生变化
     */
    public static final String kH2NEventGetDocData = "ALIYUNBOARD_GET_DOCUMENT_DATA";
    /**
     * h5通知native call方法回调数据接口
     */
    public static final String kH5ApiNativeCallback = "nativeCallback";
    /**
     * Created once in each constructor and never replaced; all API, pen and lifecycle calls go
     * through it.
     */
    private AliyunWhiteBoardView mWhiteBoardView;
    /**
     * Caller-supplied listener; it may be null, in which case events are only logged and handled
     * internally.
     */
    private BoardEventListener mOuterboardEventListener;

    /**
     * Sits between the page bridge and the caller, so the facade can act on certain events before
     * the caller sees them.
     */
    private BoardEventListener mInnerBoardEventListener  = new BoardEventListener() {
        /**
         * @param event 触发事件名
         * @param  session  用于事件跟踪的监博
         * @param data 事件数据
         */
        @Override
        public void onEventNotify(String event, String session, String data) {
            L.i("onEventNotify:" +event);
            // ALIYUNBOARD_FIT is the only event acted on here; it makes the view pull
            // devicePixelRatio, read-only state and scale from the page. The null check covers an
            // event arriving before the constructor assigns mWhiteBoardView, because the bridge is
            // registered first.
            if("ALIYUNBOARD_FIT".equals(event) && mWhiteBoardView != null){
                mWhiteBoardView.onJSReady();
            }

            // Forwarded after the internal handling, with the same event, session and data.
            if(mOuterboardEventListener != null){
                mOuterboardEventListener.onEventNotify(event,session,data);
            }
        }
    };


    /**
     *
     * @param context
     * @param whiteboardWebView  webview View
     * @param docInfo  文档信息
     * @param listener BoardEventListener
     */
    public AliyunWhiteBoard(Context context,IWhiteboardWebView whiteboardWebView,DocInfo docInfo, BoardEventListener listener){
        this.mOuterboardEventListener = listener;
        // The bridge gets the inner listener, not the caller's, so ALIYUNBOARD_FIT always passes
        // through the handler above.
        whiteboardWebView.addJavascriptInterface(new WebAppInterface(whiteboardWebView,docInfo, this.mInnerBoardEventListener) , "aliyunBoardJS");
        mWhiteBoardView = new AliyunWhiteBoardView(context,whiteboardWebView);
    }

    public  AliyunWhiteBoard(Context context,IWhiteboardWebView whiteboardWebView,DocInfo docInfo, BoardEventListener listener,IWhiteBoardAccelerate whiteBoardAccelerate){
        this.mOuterboardEventListener = listener;
        whiteboardWebView.addJavascriptInterface(new WebAppInterface(whiteboardWebView,docInfo, this.mInnerBoardEventListener) , "aliyunBoardJS");
        // Same as the first constructor, except that the supplied accelerator is handed to the
        // view's AccelerateManager for native pen drawing.
        mWhiteBoardView = new AliyunWhiteBoardView(context,whiteboardWebView,whiteBoardAccelerate);
    }

    /**
     *
     * @param context
     * @param docInfo  文档信息
     * @param listener BoardEventListener
     */
    public AliyunWhiteBoard(Context context,DocInfo docInfo, BoardEventListener listener){
        // Builds its own DefaultWebView instead of taking one from the caller; otherwise the same
        // as the first constructor.
        IWhiteboardWebView whiteboardWebView = new DefaultWebView(context);
        this.mOuterboardEventListener = listener;
        whiteboardWebView.addJavascriptInterface(new WebAppInterface(whiteboardWebView,docInfo,this.mInnerBoardEventListener) , "aliyunBoardJS");
        mWhiteBoardView = new AliyunWhiteBoardView(context,whiteboardWebView);
    }

    public void start(){
        // Loads the board page; the URL depends on the value given to setEnv, so setEnv must be
        // called before this.
        mWhiteBoardView.start();
    }

    public void destroy(){
        // Makes the same call as onDestroy below.
        mWhiteBoardView.onDestroy();
    }
    /**
     * 获取代理webview，父容器可以根据需求对View 进行添加到布局容器中
     * @return  代理webview
     */
    public View getBoardRenderView(){
        // Returns the FrameLayout that stacks the web view and any native drawing layer, not the
        // bare web view.
        return mWhiteBoardView;
    }

    /**
     * JS SDK 对外接口，同步调用JS暴露方法
     *
     * @param apiName api名称
     * @param params apiName参数(此参数为一个封装JSON数据的字符串)
     */
    public void invokeAPI(String apiName, String params, InvokeAPIResultListener onAPIResult){
        // Besides forwarding to the page, the view applies native side effects for setToolType,
        // setCurrentBrush, setReadOnly and clearBoard, then refreshes scale and pixel ratio.
        mWhiteBoardView.invokeAPI(apiName,params,onAPIResult);
    }
    /**
     * JS SDK 对外接口，异步调用JS暴露方法
     *
     * @param apiName api名称
     * @param params apiName参数(此参数为一个封装JSON数据的字符串)
     * @param session 利于接口识别所用
     */
    public void invokeAPIAync(String apiName, String params, final String session){
        // Unlike invokeAPI, this applies no native side effects, and the page's immediate return
        // value is only logged, not passed to the caller.
        mWhiteBoardView.invokeAPIAync(apiName,params,session);
    }

    /**
     *   Native矢量绘制画笔粗细设置
     * @param penStokeWidth
     */
    public void setPenStokeWidth(int penStokeWidth){
        mWhiteBoardView.setPenStokeWidth(penStokeWidth);
    }

    /**
     *  设置native 矢量绘制画笔颜色
     * @param penStokeColor
     */
    public void setPenStokeColor(String penStokeColor){
        mWhiteBoardView.setPenStokeColor(penStokeColor);

    }

    /**
     * 设置白板webview是否透明
     * @param transparent
     */
    public void setWebViewTransparent(boolean transparent){
        mWhiteBoardView.setWebViewTransparent(transparent);
    }

    /**
     * 矢量绘制过程中需要密集每一个采样点，设置连续绘制点在x,y方向上偏移量，单位为px
     * 若连续采样点x,y方向偏移量都小于此阈值，则舍弃后一个采样点
     * @param th   x,y方向上所需最小偏移阈值
     */
    public void setNativeSampleRate(int th){
        mWhiteBoardView.setNativeSampleRate(th);
    }

    /**
     * 设置Native画笔绘制渐变时长，单位毫秒，避免设置过小
     * @param ms 时间(ms)
     */
    public void setNativeDisapearTime(int ms){
        mWhiteBoardView.setNativeDisapearTime(ms);
    }
    /**
     * 设置白板环境，决定start时加载的h5地址
     * @param env
     */
    public void setEnv(int env){
        // Only stored here; it takes effect on the next start.
        mWhiteBoardView.setEnv(env);
    }
    /**
     * 获取当前JS SDK VERSION
     * @return  当前版本值
     */
    public String getSDKVersion(){
        // Returns a constant from ConfigsUtils and does not query the loaded page.
        return ConfigsUtils.VERSION;
    }

    public void onPause(){
        mWhiteBoardView.onPause();
    }

    public void onResume(){
        mWhiteBoardView.onResume();
    }

    public void onDestroy(){
        mWhiteBoardView.onDestroy();
    }

}
