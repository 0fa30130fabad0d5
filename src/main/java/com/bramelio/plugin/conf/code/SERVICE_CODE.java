/*
 * Business code handed to ServiceTask, which only writes it to the debug log.
 */
package com.bramelio.plugin.conf.code;

/**
 * 业务码
 */
public enum SERVICE_CODE {
    REMOTE_SERVICE
}
