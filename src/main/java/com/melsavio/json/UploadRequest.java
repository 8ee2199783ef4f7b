/*
 * Mutable request description filled field by field: CrashUploader sets only the API path and the
 * compressed body. setNewRequestData sets the host and both keys together, and the encryption flag
 * starts out true.
 */
package com.melsavio.json;

import java.util.Map;

public class UploadRequest {
    public String mAPI = null;
    public byte[] mSendData = null;
    public String mHost = null;
    public String mApiKey = null;
    public String mSecretKey = null;
    public Map<String, String> mHeader = null;
    public boolean mIsNeedEncrypt = true;

    public void setNewRequestData(String host, String apikey, String secretkey) {
        this.mHost = host;
        this.mApiKey = apikey;
        this.mSecretKey = secretkey;
    }

}
