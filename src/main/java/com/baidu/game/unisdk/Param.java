/*
 * Holds constant configuration strings: an application id plus keys for analytics, attribution and
 * ad services.
 */
package com.baidu.game.unisdk;

/**
 * SDK相关配置
 */
public interface Param {
  String APPID = "YOUR_APP_ID";
  String GameAnalytics_GAMEKEY = "YOUR_GAMEANALYTICS_GAME_KEY";
  String GameAnalytics_SECRETKEY = "YOUR_GAMEANALYTICS_SECRET_KEY";
  String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
  String IronSource_APPKEY = "YOUR_IRONSOURCE_APP_KEY";
}
