/*
 * Has no tests of its own: WapPluginCases receives the Alipay trans-type code, the "alipays"
 * scheme, the app package and AlipayNotifyActivity.
 */
package com.bramelio.plugin;

import com.bramelio.plugin.conf.code.TRANS_TYPE;
import com.bramelio.plugin.inner_plugin.alipaywp.activity.AlipayNotifyActivity;

/** Alipay wap. */
public class AlipayNotifyActivityTest extends WapPluginCases {
  public AlipayNotifyActivityTest() {
    super(TRANS_TYPE.ALIPAY.getCode(), "alipays", "com.eg.android.AlipayGphone", AlipayNotifyActivity.class);
  }
}
