package com.melsavio.account.model;

/**
 * The state of one register, recover or bind flow, handed from page to page.
 */
public class AccountParams {
    public String countryCode;
    public String countryIsoCode;
    public String emailNum;
    public String phoneNum;
    public String userName;
    public String token;
    /**
     * The body of the code request, sent again on a resend.
     */
    public String jsonInfo;
    public boolean fromPhone;
    public int flag;
    /**
     * The server's rate_limit for a new code, in seconds.
     */
    public int timeout;

    /**
     * The scenario the server knows the flow by: 1 register, 2 recover, 3 bind.
     */
    public static String getPageFlag(int flag) {
        switch (flag) {
            case 1:
                return "register";
            case 2:
                return "recover";
            case 3:
                return "bind";
            default:
                return "";
        }
    }
}
