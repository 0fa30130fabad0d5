/*
 * Callback that receives each incoming message MessageSDK parses from the socket, as a
 * MessageInfo.
 */
package com.caldarex.messagesdk;

import com.caldarex.messagesdk.entity.MessageInfo;

public interface MessageHandler {
	void onReceiveMessage(MessageInfo messageInfo);
}
