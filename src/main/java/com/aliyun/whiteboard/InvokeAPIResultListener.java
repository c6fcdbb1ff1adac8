package com.aliyun.whiteboard;

/**
 * Receives the raw string result of one JS call made through invokeAPI. A null listener there is
 * skipped.
 */
public interface InvokeAPIResultListener {
    /**
     * 对于某些JS API 调用后需要返回给业务侧结果，可以通过此接口获取数据
     * @param value
     */
    void onAPIResult(String value);
}
