/*
 * Binds to an external cloud-service component and relays byte messages between it and the app
 * through the channel that service returns. onStart binds the service. When it connects, the
 * channel is stored and, on the UI thread, the receive listener is registered and a first
 * "listening." payload is sent. The first payload received back is kept as the init message and
 * reported through onSuccess, and later payloads that differ from it go to the message handler on
 * the UI thread. disconnect unbinds and clears the channel, so sendMessage returns false until a
 * new bind connects.
 */
package com.caldarex.messagesdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.baidu.cloud.service.IBaiduCloudAppChannel;
import com.baidu.cloud.service.IBaiduCloudAppListener;

import java.io.File;

class BDCHelper {
	private final IBaiduCloudAppListener.Stub listener;
	private final Activity activity;
	private final CallbackListener callbackListener;
	private String initMessage = null;
	private XMessageHandler messageHandler = null;
	private final ServiceConnection connection;
	private IBaiduCloudAppChannel channel;
	private boolean bound;

	BDCHelper(final Activity activity, final CallbackListener callbackListener) {
		this.activity = activity;
		this.callbackListener = callbackListener;

		listener = new IBaiduCloudAppListener.Stub() {
			@Override
			public IBinder asBinder() {
				return this;
			}

			@Override
			public void onCloudAppRecvData(byte[] bytes) throws RemoteException {
				final String message = new String(bytes);
				// The first payload becomes the init message. A later payload equal to it is
				// dropped, and so is any payload that arrives while no handler is set.
				if (initMessage == null) {
					initMessage = message;
					Log.d("onCloudAppRecvData", "initMessage2");
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callbackListener.onSuccess("initMessage");
						}
					});
				} else if (!initMessage.equals(message) && messageHandler != null) {
					Log.d("onCloudAppRecvData", "onMessage");
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							messageHandler.onReceiveMessage(message);
						}
					});
				}
			}
		};
		connection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Reached only after onStart's bind succeeds. addMessageListener is posted to the
				// UI thread, so listener registration and the first send happen there.
				channel = IBaiduCloudAppChannel.Stub.asInterface(service);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						addMessageListener();
					}
				});
			}
		};
	}

	private void addMessageListener() {
		if (channel != null) {
			try {
				channel.setOnCloudAppRecvDataListener(listener);
				channel.sendCloudAppData("listening.".getBytes());
			} catch (RemoteException e) {
				callbackListener.onError("exception");
			}
		} else {
			callbackListener.onError("channel == null");
		}
	}

	private static final String cloudFlagFilePath = "/system/etc/business-conf.xml";

	/**
	 * True only when the flag file exists on the device; isRunningOnCloud also requires a
	 * connected channel.
	 */
	public static boolean isMe() {
		return new File(cloudFlagFilePath).exists();
	}

	public void disconnect() {
		if (bound) {
			activity.unbindService(connection);
			bound = false;
			channel = null;
		}
	}

	public String getInitMessage() {
		return initMessage;
	}

	public boolean isRunningOnCloud() {
		return isMe() && channel != null;
	}

	public boolean onStart() {
		Intent intent = new Intent("baidu.cloud.gaming");
		intent.setPackage("com.baidu.cloud.service");
		intent.setClassName("com.baidu.cloud.service", "com.baidu.cloud.service.CloudGaming");
		// On a false return bound stays false, so disconnect will not try to unbind a connection
		// that was never made.
		if (!activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			callbackListener.onError("bindService == false");
			return false;
		}
		bound = true;
		return true;
	}

	public boolean sendMessage(String str) {
		if (channel != null) {
			try {
				channel.sendCloudAppData(str.getBytes());
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public void setMessageHandler(XMessageHandler handler) {
		messageHandler = handler;
	}
}
