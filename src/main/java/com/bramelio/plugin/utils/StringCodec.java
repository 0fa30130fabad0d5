/*
 * URL-decodes with UTF-8, turning + into a space and %XX sequences into characters; for example,
 * "a+b%2Fc" gives "a b/c". If the encoding is reported as unsupported, the input is returned
 * unchanged.
 */
package com.bramelio.plugin.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 字符串编解码
 */
public final class StringCodec {

    private StringCodec() {
    }

    /**
     * URL解码(UTF-8)
     */
    public static String decode(String str) {
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }
}
