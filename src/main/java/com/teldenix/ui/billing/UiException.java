/*
 * Plain checked exception with no code, only an optional detail message.
 */
package com.teldenix.ui.billing;

public final class UiException extends Exception {
    public UiException() {
        super();
    }

    public UiException(String message) {
        super(message);
    }
}
