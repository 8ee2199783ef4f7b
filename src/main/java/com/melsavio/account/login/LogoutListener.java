/*
 * Notified of a logout click along with the current user's info.
 */
package com.melsavio.account.login;

import com.melsavio.account.model.UserInfo;

public interface LogoutListener {
    void onLogoutClick(UserInfo mUserInfo);
}
