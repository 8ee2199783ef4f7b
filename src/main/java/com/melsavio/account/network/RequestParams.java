/*
 * Mutable settings for one AccountRequestTask. The defaults are an encrypted foreground request, a
 * dialog closed after the reply, and no send-code flag.
 */
package com.melsavio.account.network;

public class RequestParams {

    /**
     * The only sendCodeFlag value AccountRequestTask checks, to hold back the already-registered
     * toasts.
     */
    public static final int SEND_CODE_FLAG_FOR_REGISTER = 17;
    // 连接状态为正常请求
    public static final int CONNECT_STATE_NORMAL = 1;
    // 连接状态为正在上传文件
    public static final int CONNECT_STATE_UPLOAD = 2;
    /**
     * 连接的URL地址
     */
    public String url;
    /**
     * 发送的byte[] 数据
     */
    public byte[] sendData;
    /**
     * 是否加密
     */
    public boolean encrypt = true;
    /**
     * Header里面的Token
     */
    public String headerToken;
    public boolean isShouldDismissDialog = true;
    public boolean backgroundConnect = false;
    public int sendCodeFlag = -1;
}
