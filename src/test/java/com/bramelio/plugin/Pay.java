/*
 * Shared test fixture. setUp resets the collected results and errors, starts a fresh gateway, and
 * wires PluginConfig and the merchant receiver to them. pay and sk001 start the plugin for order
 * M. result and await poll the main looper until the plugin's asynchronous work has reported.
 */
package com.bramelio.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.bramelio.plugin.conf.PluginConfig;
import com.bramelio.plugin.manager.cache.MessageCache;
import com.bramelio.plugin.manager.route.dto.RequestParams;
import com.bramelio.plugin.manager.route.dto.ResponseParams;
import com.bramelio.plugin.manager.route.impl.ReceivePayResult;
import com.bramelio.plugin.presenter.PayMethodActivity;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import standin.gateway.PaymentGateway;

/** The merchant side of the tests: its receiver, its activities, the gateway it pays through. */
public final class Pay {
  /**
   * Copy-on-write because the receiver may add from other threads while the test thread reads and
   * asserts.
   */
  public static final List<ResponseParams> results = new CopyOnWriteArrayList<>();
  public static final List<Throwable> errors = new CopyOnWriteArrayList<>();
  /**
   * Replaced in every setUp; tests stall it or mark orders paid through it.
   */
  public static PaymentGateway gateway;

  public static class Shop extends Activity {
  }

  public static class Merchant extends Shop {
    /**
     * Holds the data intent of the last onActivityResult, so a test can read the extras the plugin
     * returned to the merchant activity.
     */
    public Intent result;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      result = data;
    }
  }

  public static void setUp() throws IOException {
    results.clear();
    errors.clear();
    gateway = new PaymentGateway();
    // Every plugin request goes to this gateway instance. The 30 s timeout is longer than any
    // await, and a test that needs a timeout lowers it afterwards.
    PluginConfig.gatewayUrl = gateway.url();
    PluginConfig.netTimeOut = 30000;
    // A null result activity keeps a previous test's merchant activity from receiving results, so
    // only the receiver collects.
    MessageCache.getInstance().setMerchantCallResultActivity(null).setMerchantCallResultReceive(
        new ReceivePayResult() {
          public void onBramelioTransResult(ResponseParams p) {
            results.add(p);
          }

          public void onPluginError(Throwable e) {
            errors.add(e);
          }
        });
  }

  public static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  /** The merchant starts the plugin for order M of app A. */
  public static ActivityController<PayMethodActivity> pay(String channel, String preSign) {
    RequestParams params = new RequestParams();
    params.appId = "A";
    params.mhtOrderNo = "M";
    params.payChannelType = channel;
    Intent intent = new Intent(app(), PayMethodActivity.class)
        .putExtra("REQUEST_PARAMS", params).putExtra("PRE_SIGN_STR", preSign);
    // Only onCreate runs; tests that need start or resume drive the returned controller
    // themselves.
    return Robolectric.buildActivity(PayMethodActivity.class, intent).create();
  }

  /** Runs SK001 for order M and gives the inner plugin's intent it started. */
  public static Intent sk001(String channel, String outputType) {
    pay(channel, "appId=A&mhtOrderNo=M&payChannelType=" + channel + "&outputType=" + outputType);
    // peek leaves the intent in place while polling. The get that follows removes it, so a later
    // check starts from the next one.
    await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  public static ResponseParams result() {
    await(() -> !results.isEmpty());
    // Always returns the first result, even when more have arrived.
    return results.get(0);
  }

  public static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      // Idling the main looper before each check runs what background work has posted to it, so
      // results can reach the receiver.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      // The limit is 10 s; after it the test fails with "timed out".
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        // The 10 ms sleep gives background threads time between checks.
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** An app of that package that opens links of that scheme; starting unresolved intents fails. */
  public static void install(String pkg, String scheme) {
    ShadowPackageManager pm = shadowOf(app().getPackageManager());
    ComponentName main = new ComponentName(pkg, pkg + ".Main");
    pm.addActivityIfNotPresent(main);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme(scheme);
    pm.addIntentFilterForActivity(main, filter);
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
  }
}
