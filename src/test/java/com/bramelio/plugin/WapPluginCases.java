/*
 * Base class for the tests of each wap payment plugin; a subclass fixes the channel, the app's URL
 * scheme, its package, and the plugin activity. handOff builds the SK001 intent and drives the
 * plugin until it starts the app, and returnFromApp brings the plugin back and reads the recorded
 * result. For output type "1", the plugin's WebView is also driven through the tn page and its
 * redirect. The test that stops at the redirect expects "03", while the ones that mark order "M"
 * as paid or cancelled on Pay.gateway expect "00" and "02".
 */
package com.bramelio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramelio.plugin.manager.route.dto.ResponseParams;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** A wap plugin hands the tn to its app and queries the order on return. */
@RunWith(RobolectricTestRunner.class)
public abstract class WapPluginCases {
  /**
   * Channel code given to Pay.sk001.
   */
  private final String channel;
  /**
   * URL scheme the started app intent must carry.
   */
  private final String scheme;
  /**
   * Package registered with Pay.install so the app intent resolves.
   */
  private final String pkg;
  /**
   * Activity that the SK001 intent must target and that each test builds.
   */
  private final Class<? extends Activity> plugin;

  protected WapPluginCases(String channel, String scheme, String pkg, Class<? extends Activity> plugin) {
    this.channel = channel;
    this.scheme = scheme;
    this.pkg = pkg;
    this.plugin = plugin;
  }

  @Before
  public void setUp() throws Exception {
    Pay.setUp();
  }

  /** SK001 starts the plugin, the plugin starts the app (through the tn page for output 1). */
  private ActivityController<? extends Activity> handOff(String outputType) throws Exception {
    Intent intent = Pay.sk001(channel, outputType);
    // A routing error shows up here, before any plugin code runs.
    assertEquals(plugin.getName(), intent.getComponent().getClassName());
    Pay.install(pkg, scheme);
    ActivityController<? extends Activity> controller =
        Robolectric.buildActivity(plugin, intent).create().start().resume();
    if ("1".equals(outputType)) {
      String tn = intent.getStringExtra("tn");
      WebView web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
      ShadowWebView shadow = shadowOf(web);
      assertEquals(tn, shadow.getLastLoadedUrl());
      // The redirect is not followed, so the Location header can be handed to
      // shouldOverrideUrlLoading the way the WebView would see it.
      HttpURLConnection page = (HttpURLConnection) new URL(tn).openConnection();
      page.setInstanceFollowRedirects(false);
      WebViewClient client = shadow.getWebViewClient();
      // Calling started, override, then finished in that order mimics the page load a real WebView
      // would report.
      client.onPageStarted(web, tn, null);
      client.shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
      client.onPageFinished(web, tn);
    }
    // Only the newest started activity is checked, and it must be the one opened with the app's
    // scheme.
    Intent app = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(scheme, app.getData().getScheme());
    return controller.pause().stop();
  }

  private ResponseParams returnFromApp(ActivityController<? extends Activity> controller) {
    // Restart then resume is the return from the app; the result must already be recorded and the
    // plugin finishing by the time resume returns.
    controller.restart().resume();
    ResponseParams result = Pay.result();
    assertTrue(controller.get().isFinishing());
    return result;
  }

  @Test
  public void paidOrderEndsAsSuccess() throws Exception {
    ActivityController<? extends Activity> controller = handOff("0");
    // "M" is the order key the plugin queries on return.
    Pay.gateway.markPaid("M");
    assertEquals("00", returnFromApp(controller).respCode);
  }

  @Test
  public void cancelledOrderEndsAsCancel() throws Exception {
    ActivityController<? extends Activity> controller = handOff("0");
    Pay.gateway.markCancelled("M");
    assertEquals("02", returnFromApp(controller).respCode);
  }

  @Test
  public void pageRedirectThenUnpaidEndsAsUnknown() throws Exception {
    // No mark is placed on the order here, so the query on return finds it unpaid.
    assertEquals("03", returnFromApp(handOff("1")).respCode);
  }

  @Test
  public void missingAppGivesPE007() {
    Intent intent = Pay.sk001(channel, "0");
    // checkActivities(true) makes starting an unresolvable activity throw. Pay.install is never
    // called here, so starting the app fails.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    Robolectric.buildActivity(plugin, intent).create();
    assertEquals("PE007", Pay.result().errorCode);
    assertTrue(Pay.errors.get(0) instanceof ActivityNotFoundException);
  }
}
