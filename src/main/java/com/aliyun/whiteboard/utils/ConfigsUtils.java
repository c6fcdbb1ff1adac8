package com.aliyun.whiteboard.utils;

/**
 * desc   : AliyunWhiteBoard config param
 */
public class ConfigsUtils {
    // 预发环境URL
    public static final String URL_BOARD_PRE = "https://pre-alidocs-cn-shanghai.dingtalk.com/open/core/api/v1/docs/wb-sdk/0.0.7/index.html";

    // 线上环境URL
    public static final String URL_BOARD = "https://alidocs-cn-shanghai.dingtalk.com/open/core/api/v1/docs/wb-sdk/0.0.7/index.html";

    // wb-sdk版本号
    public static final String VERSION = "0.0.7";

}
