/*
 * Runs a script in the page and reports its result to an optional listener.
 */
package com.aliyun.whiteboard.webview;

import com.aliyun.whiteboard.InvokeAPIResultListener;

public interface JsExecutor {

    void executeJS(String script, InvokeAPIResultListener listener);
}
