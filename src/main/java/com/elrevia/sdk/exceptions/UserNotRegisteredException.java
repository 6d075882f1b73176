package com.elrevia.sdk.exceptions;

/**
 * Checked exception for an action that needs a registered user.
 */
public class UserNotRegisteredException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserNotRegisteredException(String message) {
        super(message);
    }
}
