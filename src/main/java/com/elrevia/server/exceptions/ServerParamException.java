/*
 * Checked exception that records which of the username, password and URL were set, each as a
 * boolean flag fixed at construction and read through its own getter.
 */
package com.elrevia.server.exceptions;

public class ServerParamException extends Exception {
    
    private static final long serialVersionUID = 1L;

    
    private boolean usernameSet, passwordSet, urlSet;
    
    /**
     * No message is passed to Exception, so callers must read the three flags to see which values
     * were set.
     */
    public ServerParamException(boolean usernameSet, boolean passwordSet, boolean urlSet) {
        this.usernameSet = usernameSet;
        this.passwordSet = passwordSet;
        this.urlSet = urlSet;
    }

    public boolean isUsernameSet() {
        return usernameSet;
    }

    public boolean isPasswordSet() {
        return passwordSet;
    }

    public boolean isUrlSet() {
        return urlSet;
    }

}
