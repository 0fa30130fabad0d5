/*
 * Receives the outcome of a general-data request; code is one of the constants below, and
 * requestGeneralData reports 1 for an empty command and 2 for no connection.
 */
package com.caldarex.msgchannel.api;

public interface IGeneralDataHandler {
    public static final int ERROR_CODE_SUCCESS = 0;

    public static final int ERROR_CODE_FAILED_INVALID_CMD = 1;

    public static final int ERROR_CODE_FAILED_NO_CONNECTION = 2;


    void onGeneralDataBack(int code, String msg);
}
