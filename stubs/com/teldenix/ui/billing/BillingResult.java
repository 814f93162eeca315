package com.teldenix.ui.billing;

/** Part of the billing stand-in (see BillingHelper): a response code with its message. */
public class BillingResult {
	final int code;
	final String message;

	public BillingResult(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public boolean isSuccess() {
		return code == BillingHelper.RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "BillingResult: " + message + " (response: " + code + ")";
	}
}
