/*
 * Thin logging wrapper that sends info, error and warn messages to Android's Log under one fixed
 * tag, gated by a single static switch.
 */
package com.aliyun.whiteboard.utils;

import android.util.Log;

public class L {
    private static final String TAG = "AliyunWhiteBoard";
    /**
     * Private and never reassigned in this class, so all three methods always log.
     */
    private static boolean isOpen = true;

    /**
     * log日志-info等级
     */
    public static void i(String msg){
        if(isOpen){
            Log.i(TAG,msg);
        }
    }

    /**
     * log日志-error等级
     */
    public static void e(String msg){
        if(isOpen){
            Log.e(TAG,msg);
        }
    }

    /**
     * log日志-warn等级
     */
    public static void w(String msg){
        if(isOpen){
            Log.w(TAG,msg);
        }
    }
}
