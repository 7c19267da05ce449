/*
 * Turns a Throwable into a user-facing message: authentication errors, null messages, 401 text and
 * connection failures get fixed texts, and any other message is returned unchanged.
 */
package co.telnebex.crm.rest;

import android.accounts.AuthenticatorException;

public class ExceptionHelper {

    private static final String ERROR_MESSAGE_UNAUTHENTICATED = "Unauthenticated";
    private static final String ERROR_MESSAGE_SESSION_EXPIRED = "Session expired";
    private static final String ERROR_MESSAGE_NO_INTERNET_CONNECTION = "Failed to connect to server. Please check your internet connection";
    private static final String ERROR_MESSAGE_DEFAULT = "Something error";

    public static String getMessage(Throwable e) {
        if (e instanceof AuthenticatorException) {
            return ERROR_MESSAGE_UNAUTHENTICATED;
        } else if (e == null || e.getMessage() == null) {
            return ERROR_MESSAGE_DEFAULT;
        } else {
            // Order matters: a null e fails the instanceof test and reaches the default, and any
            // message containing "401", such as "HTTP 401 Unauthorized", wins before the
            // connection checks run.
            if (e.getMessage().contains("401")) {
                return ERROR_MESSAGE_SESSION_EXPIRED;
            }

            if (e.getMessage().toLowerCase().contains("failed to connect")) {
                return ERROR_MESSAGE_NO_INTERNET_CONNECTION;
            }

            if (e.getMessage().toLowerCase().contains("unable to resolve")) {
                return ERROR_MESSAGE_NO_INTERNET_CONNECTION;
            }

            return e.getMessage();
        }
    }
}
