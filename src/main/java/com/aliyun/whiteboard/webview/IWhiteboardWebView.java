/*
 * Contract for the view hosting the whiteboard page: script execution plus bridge registration,
 * page loading, UI-thread posting and lifecycle forwarding.
 */
package com.aliyun.whiteboard.webview;

import android.view.View;

public interface IWhiteboardWebView extends JsExecutor {

    void addJavascriptInterface(Object object, String name);

    View getBoardRenderView();

    void onPause();

    void onResume();

    void onDestroy();

    void loadUrl(String url);

    void post(Runnable r);
}
