/*
 * Plain holder for an HTTP status code and the raw response body bytes.
 */
package com.melsavio.json;

public class HttpResponse {
    public int mRetCode;
    public byte[] mRetData;

    public HttpResponse(int retCode, byte[] retData) {
        mRetCode = retCode;
        mRetData = retData;
    }
}
