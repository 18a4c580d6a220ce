package com.obrivex.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zhutian.qingwu";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 50;
  public static final String VERSION_NAME = "1.3.41";
  public static final boolean WOVAN_DESIGN_PREVIEW = false;
  public static final boolean WOVAN_DESKTOP_PREVIEW = false;
  public static final boolean WOVAN_INTERNAL_QA_MODE = false;
  public static final boolean WOVAN_INTERNAL_FULL_QA_MODE = false;
  public static final String THIRD_CONTEST_DETAIL_PREVIEW = "";
  public static final String WOVAN_API_BASE_URL = "https://www.service-host.example";
  public static final String WOVAN_WEB_BASE_URL = "https://www.service-host.example";
  public static final String WECHAT_PAYOUT_APP_ID = "YOUR_WECHAT_APP_ID";
  public static final String HUAWEI_PUSH_APP_ID = "YOUR_HUAWEI_PUSH_APP_ID";
  public static final boolean ANDROID_PUSH_ENABLED = false;
  public static final String XIAOMI_PUSH_APP_ID = "YOUR_XIAOMI_PUSH_APP_ID";
  public static final String XIAOMI_PUSH_APP_KEY = "";
  public static final boolean VIVO_PUSH_ENABLED = false;
  public static final String OPPO_PUSH_APP_KEY = "";
  public static final String OPPO_PUSH_CLIENT_SECRET = "";
  public static final boolean BAIDU_ADS_ENABLED = true;
  public static final boolean TENCENT_ADS_ENABLED = true;
  public static final boolean CSJ_ADS_ENABLED = true;
  public static final boolean SIGMOB_ADS_ENABLED = true;
  public static final boolean MEISHU_ADS_ENABLED = true;
  public static final boolean KUAISHOU_ADS_ENABLED = true;
  public static final String CSJ_APP_ID = "YOUR_CSJ_APP_ID";
  public static final String CSJ_FEED_SLOT_ID = "YOUR_CSJ_FEED_SLOT_ID";
  public static final String CSJ_DRAW_SLOT_ID = "YOUR_CSJ_DRAW_SLOT_ID";
  public static final String CSJ_RECOMMENDATION_FEED_SLOT_ID = "YOUR_CSJ_RECOMMENDATION_FEED_SLOT_ID";
}
