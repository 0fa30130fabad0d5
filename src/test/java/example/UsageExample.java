/*
 * Walks through two flows in one test. In the first, a game activity initialises MessageSdkHelper
 * against CloudSocketServerStandIn, receives a pushed message, hands a payment URL to the server
 * and disconnects. In the second, the same activity launches PayMethodActivity for order M1
 * against PaymentGateway and waits for the result delivered through MessageCache. Outcomes are
 * printed rather than asserted. The private await gives up silently after ten seconds, unlike
 * TestEnv.await, which fails.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bramelio.plugin.conf.PluginConfig;
import com.bramelio.plugin.manager.cache.MessageCache;
import com.bramelio.plugin.manager.route.dto.RequestParams;
import com.bramelio.plugin.manager.route.dto.ResponseParams;
import com.bramelio.plugin.manager.route.impl.ReceivePayResult;
import com.bramelio.plugin.presenter.PayMethodActivity;
import com.caldarex.messagesdk.CallbackListener;
import com.caldarex.messagesdk.MessageSdkHelper;
import com.caldarex.messagesdk.XMessageSDK;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.gateway.PaymentGateway;
import standin.messagesdk.CloudSocketServerStandIn;

/** The README's example: a game on a cloud phone, then a merchant app paying an order. */
@RunWith(RobolectricTestRunner.class)
public class UsageExample {
    private ResponseParams payResult;
    private String gameReceived;

    @Test
    public void run() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        // The game: the cloud phone's phone-info points the message SDK at its message server.
        CloudSocketServerStandIn server = CloudSocketServerStandIn.start("phone-1", "token-1");
        XMessageSDK.setIsTestMode(true);
        XMessageSDK.setTestPhoneInfo("{\"ws_url\":\"" + server.url() + "\",\"phone_id\":\"phone-1\",\"token\":\"token-1\"}");
        // The message listener only stores the payload; the await below polls until it is set.
        MessageSdkHelper.init(game, info -> gameReceived = info.getPayload(),
                new CallbackListener() {
                    public void onSuccess(String backend) {
                        System.out.println("init: success, backend " + backend);
                    }

                    public void onError(String message) {
                        System.out.println("init: error");
                    }
                });
        // Init reports before the socket is up, so both the SDK side and the server side are
        // awaited.
        await(() -> MessageSdkHelper.xMessageSDK.isConnected() && !server.connections().isEmpty());
        server.push("welcome");
        await(() -> gameReceived != null);
        System.out.println("game received: " + gameReceived);
        // Prints the boolean that paymentInterception returns; the URL itself then goes to the
        // server.
        System.out.println("payment intercepted: " + MessageSdkHelper.paymentInterception("https://pay.example/order/1", true));
        await(() -> !server.received().isEmpty());
        System.out.println("server got: " + server.received().get(0));
        // Disconnects before the merchant part, while the server keeps running until stop at the
        // end.
        MessageSdkHelper.disconnect();

        // The merchant: the payment plugin sends order M1 to the gateway and reports its result.
        PaymentGateway gateway = new PaymentGateway();
        // gatewayUrl is a static field, so the plugin's requests go to this gateway's local port.
        PluginConfig.gatewayUrl = gateway.url();
        // Registered before PayMethodActivity is created, so the result has a receiver when it
        // arrives.
        MessageCache.getInstance().setMerchantCallResultReceive(new ReceivePayResult() {
            public void onBramelioTransResult(ResponseParams result) {
                payResult = result;
            }

            public void onPluginError(Throwable e) {
                System.out.println("plugin error: " + e);
            }
        });
        RequestParams params = new RequestParams();
        params.appId = "app-1";
        params.mhtOrderNo = "M1";
        params.payChannelType = "9";
        // PRE_SIGN_STR repeats the three order fields as a form string next to the RequestParams
        // extra.
        Intent intent = new Intent(game, PayMethodActivity.class).putExtra("REQUEST_PARAMS", params)
                .putExtra("PRE_SIGN_STR", "appId=app-1&mhtOrderNo=M1&payChannelType=9");
        // Only create() is run; the pay flow continues on its own and reports through
        // onBramelioTransResult.
        Robolectric.buildActivity(PayMethodActivity.class, intent).create();
        await(() -> payResult != null);
        System.out.println("pay result: respCode " + payResult.respCode + " (00 paid, 01 failed, 02 cancelled, 03 unknown)");
        gateway.close();
        server.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each idle, the reverse of TestEnv.await. On timeout it
        // just returns, leaving payResult possibly null.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
