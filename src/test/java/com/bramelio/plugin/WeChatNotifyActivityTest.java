package com.bramelio.plugin;

import com.bramelio.plugin.conf.code.TRANS_TYPE;
import com.bramelio.plugin.inner_plugin.wechatwp.activity.WeChatNotifyActivity;

/** Job 14: WeChat wap. */
public class WeChatNotifyActivityTest extends WapPluginCases {
  public WeChatNotifyActivityTest() {
    super(TRANS_TYPE.WECHAT_WAPORBANK_PAY.getCode(), "weixin", "com.tencent.mm", WeChatNotifyActivity.class);
  }
}
