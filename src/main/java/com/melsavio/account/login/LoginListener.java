/*
 * Receives a login's outcome: the user's info on success, otherwise an error message.
 */
package com.melsavio.account.login;

import com.melsavio.account.model.UserInfo;

public interface LoginListener {
    void onLoginSuccess(UserInfo mUserInfo);

    void onLoginFail(String errorMsg);
}
