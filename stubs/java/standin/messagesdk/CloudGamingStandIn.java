// Stand-in for the BDC host's cloud service (com.baidu.cloud.service/.CloudGaming): keeps the app's listener, records what the app sends, answers the first "listening." with the init message.
package standin.messagesdk;

import android.os.RemoteException;

import com.baidu.cloud.service.IBaiduCloudAppChannel;
import com.baidu.cloud.service.IBaiduCloudAppListener;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudGamingStandIn extends IBaiduCloudAppChannel.Stub {
    private final String initMessage;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private IBaiduCloudAppListener listener;
    private boolean initSent;

    public CloudGamingStandIn(String initMessage) {
        this.initMessage = initMessage;
    }

    public List<String> received() {
        return received;
    }

    /** Sends data to the app's listener. */
    public void push(String text) throws RemoteException {
        listener.onCloudAppRecvData(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void setOnCloudAppRecvDataListener(IBaiduCloudAppListener l) {
        listener = l;
    }

    @Override
    public void sendCloudAppData(byte[] data) throws RemoteException {
        String text = new String(data, StandardCharsets.UTF_8);
        received.add(text);
        if (!initSent && "listening.".equals(text) && listener != null) {
            initSent = true;
            push(initMessage);
        }
    }
}
