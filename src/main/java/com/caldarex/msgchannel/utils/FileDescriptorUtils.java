/*
 * Ids are random UUIDs in their 36-character string form, not derived from any input.
 */
package com.caldarex.msgchannel.utils;

import java.util.UUID;

public class FileDescriptorUtils {

    /**
     * A unique id, used for message mids, the sniffer id and stream ids.
     */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }
}
