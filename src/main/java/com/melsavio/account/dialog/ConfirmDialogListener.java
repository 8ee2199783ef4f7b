/*
 * Two-callback interface for a yes-or-no outcome: confirm or cancel.
 */
package com.melsavio.account.dialog;

public interface ConfirmDialogListener {
    public void confirm();

    public void cancel();
}
