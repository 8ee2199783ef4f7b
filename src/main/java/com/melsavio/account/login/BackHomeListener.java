/*
 * Callback with no arguments, stored and returned by LoginManager's back-listener accessors.
 */
package com.melsavio.account.login;

public interface BackHomeListener {
    void onBack();
}
