package com.aliyun.whiteboard;

/**
 * Called for every page event, after the board's own handling of it.
 */
public interface BoardEventListener {
    /**
     * @param event 触发事件名
     * @param  session 用于事件跟踪的监博
     * @param data 事件数据
     */
    void onEventNotify(String event,String session,String data);
}
