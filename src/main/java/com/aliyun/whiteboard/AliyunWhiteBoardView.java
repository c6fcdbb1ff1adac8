/*
 * Stacks a board web view and an optional native drawing layer in one FrameLayout and keeps the
 * two in step. Pen touches go to AccelerateManager, which draws locally and reports each finished
 * stroke through handleDone. That stroke becomes an add-shape script, scaled by mPixelRatio, run
 * in the page. invokeAPI mirrors tool, brush, read-only and clear commands onto the native layer
 * before forwarding them as JavaScript, then refreshes scale and pixel ratio. onJSReady must run
 * once the page is ready, so that pixel ratio, read-only state and scale are read from it.
 */
package com.aliyun.whiteboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.aliyun.whiteboard.accelerate.AccelerateManager;
import com.aliyun.whiteboard.accelerate.IWhiteBoardAccelerate;
import com.aliyun.whiteboard.accelerate.PathShape;
import com.aliyun.whiteboard.utils.ConfigsUtils;
import com.aliyun.whiteboard.utils.L;
import com.aliyun.whiteboard.webview.IWhiteboardWebView;
import com.aliyun.whiteboard.webview.WebAppInterface;

public class AliyunWhiteBoardView extends FrameLayout{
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
    public static final boolean SUPPORT_NATIVE_EASER = false;
    private IWhiteboardWebView mWebView;
    /**
     * Counter for stroke shape ids; it starts at 1, so the first stroke is tf1, then tf2, and so
     * on.
     */
    private int mIndex = 1;
    private AccelerateManager mAccelerateManager;
    /**
     * Tool name last passed to setToolType; it is pen by default, so touches are routed to the
     * native layer from the start.
     */
    private String mToolType="pen";
    /**
     * Divisor that turns native pixel coordinates into page units; it is 0 until onJSReady sets it
     * to devicePixelRatio, and each later invokeAPI overwrites it with stage.x.
     */
    private float mPixelRatio;
    /**
     * Read only by start.
     */
    private int mEnv = 0;
    /**
     * Starts true, so pen touches are swallowed without drawing until setReadOnly or the page's
     * getReadOnly reply sets it to false.
     */
    private boolean mReadOnly = true;

    public  AliyunWhiteBoardView(Context context, final IWhiteboardWebView webView){
        super(context);
        this.mWebView = webView;
        // A null accelerator is passed when the caller supplies none; initView copes with
        // getAccelerateView returning null.
        this.mAccelerateManager =  new AccelerateManager(null);
        initView(context);
    }

    public  AliyunWhiteBoardView(Context context,IWhiteboardWebView  webView,IWhiteBoardAccelerate whiteBoardAccelerate){
        super(context);
        this.mWebView = webView;
        this.mAccelerateManager =  new AccelerateManager(whiteBoardAccelerate);
        initView(context);
    }

    private void initView(final Context context){
        //webview 采用软件绘制
        mWebView.getBoardRenderView().setLayerType(LAYER_TYPE_SOFTWARE, null);
        //noinspection AndroidLintWrongConstant
        addView(mWebView.getBoardRenderView(),new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the web view, so it lies above the web view in the FrameLayout and native
        // strokes show on top of the page.
        View accelerateView = mAccelerateManager.getAccelerateView(context);
        if(accelerateView != null){
            FrameLayout.LayoutParams canvasLayout = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            canvasLayout.setMargins(0, 0, 0, 0);
            accelerateView.setPadding(0, 0, 0, 0);
            addView(accelerateView,canvasLayout);
        }

        // Each stroke finished by the native layer comes back here and is committed to the page as
        // a path shape.
        mAccelerateManager.setDrawableListener(new AccelerateManager.DrawableListener() {
            @Override
            public void done(String svgpath, Rect boundary, int strokeWidth, String strokeColor) {
                AliyunWhiteBoardView.this.handleDone(svgpath,boundary,strokeWidth,strokeColor);
            }
        });
    }

    /**
     * 画笔模式下拦截全部触摸事件，非只读时交给native加速绘制；其他工具类型交给webview处理
     * @param event
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any tool other than pen goes through normal dispatch, so the web view handles the touch
        // itself.
        if(!mToolType.equals("pen")){
            return  super.dispatchTouchEvent(event);
        }
       //自行全权处理
        if(!mReadOnly){
            mAccelerateManager.onContainerTouchEvent(event);
        }

        // Always true for pen, so the web view never receives pen touches; in read-only mode they
        // are simply dropped.
        return  true;
    }

    /**
     * 设置画笔采样阈值
     * @param th
     */
    public void setNativeSampleRate(int th){
        mAccelerateManager.setNativeSampleRate(th);
    }

    /**
     * 设置画笔绘制渐变消失时间，避免过小
     * @param ms
     */
    public void setNativeDisapearTime(int ms){
        mAccelerateManager.setNativeDisapearTime(ms);
    }

    /**
     * 设置webview 透明不透明
     * @param transparent true 便是 透明
     */
    public void setWebViewTransparent(boolean transparent){
        // Changes only the web view's background; the native layer above it is untouched.
        if(transparent){
            mWebView.getBoardRenderView().setBackgroundColor(Color.TRANSPARENT);
        }else {
            mWebView.getBoardRenderView().setBackgroundColor(Color.WHITE);
        }
    }
    /**
     * 内部画笔drawDone绘制完毕触发接口
     * @param svgpath
     * @param boundary
     * @param strokeWidth
     * @param strokeColor
     */
    public void handleDone(String svgpath, Rect boundary,int strokeWidth,String strokeColor){
        // Bounds are divided by mPixelRatio: with a ratio of 2, a stroke at left 200, top 100, 80
        // wide and 40 high becomes 100, 50, 40, 20. Stroke width is passed unscaled.
        PathShape  pathShape = new PathShape("tf" + (mIndex++),boundary.left/mPixelRatio,boundary.top/mPixelRatio,boundary.width()/mPixelRatio,boundary.height()/mPixelRatio,
                "path","none",svgpath, strokeColor,strokeWidth);
        String shapCommand = pathShape.toAddShapCommand();
        // The page's reply is only logged; nothing reports back to the native layer whether the
        // shape was added.
        mWebView.executeJS(shapCommand, new InvokeAPIResultListener() {
            @Override
            public void onAPIResult(String value) {
                L.i("onReceiveValue:" + value);
            }
        });
    }


    public void invokeAPI(String apiName, String params,final InvokeAPIResultListener listener){
        L.i("invokeAPI:" + apiName + "," +params);
        // Native state is updated before the call is forwarded, and only one branch of this chain
        // runs per call.
        if("setToolType".equals(apiName)){
            // params is compared as the raw tool name, so it must be exactly pen, not a
            // JSON-quoted string, for the native pen to be prepared.
            mToolType = params;
            if("pen".equals(params)){
                this.mAccelerateManager.prepare();
            }else{
                this.mAccelerateManager.close();
            }
        }else if("pen".equals(mToolType) && "setCurrentBrush".equals(apiName)){
            this.mAccelerateManager.setBrush(params);
        }else if("setReadOnly".equals(apiName)){
            // Boolean.parseBoolean returns true only for true in any letter case; any other text,
            // including null, gives false.
            this.mReadOnly = Boolean.parseBoolean(params);
        }else if("clearBoard".equals(apiName)){
            this.mAccelerateManager.clear();
        }
        // Both arguments pass through toJsStringLiteral, so quotes or line breaks inside them
        // cannot end the JavaScript string early.
        final String js ="aliyunBoard.invokeAPI(" + toJsStringLiteral(apiName) + "," + toJsStringLiteral(params) + ")";
        mWebView.executeJS(js, new InvokeAPIResultListener() {
            @Override
            public void onAPIResult(String value) {
                L.i("onReceiveValue22:" + value);

                if(listener != null){
                    listener.onAPIResult(value);
                }
            }
        });

        //同步JS侧当前缩放比例
        final String jsPixelRatio ="aliyunBoard.invokeAPI(\"getScale\",\"\")";
        // Scale is re-read after every invokeAPI, whatever the API; the reply is parsed the same
        // way as in onJSReady.
        mWebView.executeJS(jsPixelRatio, new InvokeAPIResultListener() {
            @Override
            public void onAPIResult(String value) {
                try {
                    if(value != null){
                        float scaleValue = Float.parseFloat(value.replaceAll("\"",""));
                        //重新设置AccelerateManager 比例
                        mAccelerateManager.setScaleValue(scaleValue);
                        L.i("aliyunBoard.invokeAPI(getScale:" + value);
                    }
                }catch (Exception e){
                    L.e("exception" + e);
                }
            }
        });
        //读取stage.x 作为像素比例
        String jsGetScalePrams = "(function() { return window.aliyunBoard.stage.x; })();";
        // Overwrites the devicePixelRatio that onJSReady stored with stage.x, so later strokes are
        // scaled by this value instead.
        mWebView.executeJS(jsGetScalePrams, new InvokeAPIResultListener() {
            @Override
            public void onAPIResult(String value) {
                mPixelRatio = Float.parseFloat(value);
                L.i("window.aliyunBoard.stage.x:" + value);
            }
        });

    }
    /**
     * 异步方式在native侧执行JS代码
     * @param apiName JS Core 对外API名称
     * @param params  JS Core API参数
     */
    public void invokeAPIAync(String apiName, String params,String session){
        // Uses the same quoting as invokeAPI, with session as a third string argument; no native
        // side effects are applied here.
        final String js ="aliyunBoard.invokeAPIAync(" + toJsStringLiteral(apiName) + "," + toJsStringLiteral(params) + "," + toJsStringLiteral(session) + ")";
        mWebView.executeJS(js, new InvokeAPIResultListener() {
            @Override
            public void onAPIResult(String value) {
                L.i("onReceiveValue232:" + value);
            }
        });
    }

    /**
     * Wraps a value in double quotes and writes each risky character as a four-digit Unicode
     * escape; null becomes the text null through String.valueOf. Example: a"b becomes a quoted
     * string of a, then a six-character escape for 0x22, then b.
     */
    private static String toJsStringLiteral(String value){
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Control characters below 0x20 and the two Unicode line and paragraph separators are
            // escaped so the script stays on one valid line; quotes, backslash, apostrophe and
            // angle brackets are escaped as well.
            if (c == '"' || c == '\\' || c == '\'' || c == '<' || c == '>' || c < 0x20 || c == '\u2028' || c == '\u2029') {
                // %04x always yields four hex digits because a char is at most 0xFFFF; for
                // example, a newline (10) becomes backslash, u, 000a.
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * 设置画笔粗细
     * @param penStokeWidth
     */
    public void setPenStokeWidth(int penStokeWidth){
        mAccelerateManager.setPenStokeWidth(penStokeWidth);
    }

    /**
     * 设置画笔颜色
     * @param color
     */
    public void setPenStokeColor(String color){
        mAccelerateManager.setPenStokeColor(color);
    }

    public void setDocInfo(DocInfo docInfo,BoardEventListener listener){
        // Registers a new bridge under the same aliyunBoardJS name that AliyunWhiteBoard uses; the
        // given listener is used as is, not wrapped the way AliyunWhiteBoard wraps it.
        mWebView.addJavascriptInterface(new WebAppInterface(mWebView,docInfo,listener) , "aliyunBoardJS");
    }



    public void setEnv(int env){
        mEnv = env;
    }
    /**
     * 加载白板页面，-528 为预发环境
     */
    public void start(){
        L.i("start:" );
        // Only -528 selects URL_BOARD_PRE; every other value, including the default 0, loads
        // URL_BOARD.
        if(mEnv == -528){
            mWebView.loadUrl(ConfigsUtils.URL_BOARD_PRE);
        }else {
            mWebView.loadUrl(ConfigsUtils.URL_BOARD);
        }
    }

    /**
     * Makes the same call as onDestroy.
     */
    public void destroy(){
        this.mWebView.onDestroy();
    }

    public void onPause(){
        this.mWebView.onPause();

    }

    public void onResume(){
        this.mWebView.onResume();
    }

    public void onDestroy(){
        this.mWebView.onDestroy();
    }

    /**
     * Called by AliyunWhiteBoard on ALIYUNBOARD_FIT; the three page queries are wrapped in a
     * Runnable posted through the web view.
     */
    public void onJSReady(){
        L.i("onJSReady");
        //获取devicePixelRatio、readOnly以及缩放比例
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String jsPixelRatio = "(function() { return window.devicePixelRatio; })();";
                AliyunWhiteBoardView.this.mWebView.executeJS(jsPixelRatio, new InvokeAPIResultListener() {
                    @Override
                    public void onAPIResult(String value) {
                        // Sets mPixelRatio and the native layer's device pixel ratio from the same
                        // reply; a later invokeAPI replaces mPixelRatio with stage.x but leaves
                        // the native ratio alone.
                        mPixelRatio = Float.parseFloat(value);
                        L.i("devicePixelRatio:" + value);
                        mAccelerateManager.setDevicePixelRatio(Float.parseFloat(value));
                    }
                });

                final String jsReadOnly = "aliyunBoard.invokeAPI(\"getReadOnly\",\"\")";
                AliyunWhiteBoardView.this.mWebView.executeJS(jsReadOnly, new InvokeAPIResultListener() {
                    @Override
                    public void onAPIResult(String value) {
                        // Any reply other than true, in any letter case, leaves the board
                        // writable, so native pen drawing starts.
                        mReadOnly = Boolean.parseBoolean(value);
                        L.i("getReadOnly:" +value);
                    }
                });

                final String jsScale = "aliyunBoard.invokeAPI(\"getScale\",\"\")";
                AliyunWhiteBoardView.this.mWebView.executeJS(jsScale, new InvokeAPIResultListener() {
                    @Override
                    public void onAPIResult(String value) {
                        try {
                           if(value != null){
                                // Quotes are stripped because the reply may come back as a JSON
                                // string: a quoted 1.5 becomes the float 1.5.
                                float scaleValue = Float.parseFloat(value.replaceAll("\"",""));
                                //重新设置AccelerateManager 比例
                                mAccelerateManager.setScaleValue(scaleValue);
                                L.i("getScale:" + value);
                           }
                        }catch (Exception e){
                            L.i("exception" + e);
                        }
                    }
                });
            }
        });
    }
}
