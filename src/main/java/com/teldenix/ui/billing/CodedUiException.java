/*
 * Checked exception carrying a BillingResult; each public constructor builds one from a code and
 * message, then chains through the private constructors.
 */
package com.teldenix.ui.billing;

public final class CodedUiException extends Exception {
    BillingResult info;

    private CodedUiException(BillingResult info) {
        this(info, null);
    }

    public CodedUiException(int code, String message) {
        this(new BillingResult(code, message));
    }

    private CodedUiException(BillingResult info, Exception cause) {
        // The exception's own detail message is taken from the BillingResult message.
        super(info.message, cause);
        this.info = info;
    }

    public CodedUiException(int code, String message, Exception cause) {
        this(new BillingResult(code, message), cause);
    }
}
