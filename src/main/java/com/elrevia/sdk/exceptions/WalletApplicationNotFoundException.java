/*
 * Checked exception that carries a wallet application id and an integer qualifier, both set in the
 * constructor and read back through getters.
 */
package com.elrevia.sdk.exceptions;

public class WalletApplicationNotFoundException extends Exception {

    
    private static final long serialVersionUID = 1L;

    private String walletAppId;
    
    private int qualifier;
    
    /**
     * No message or cause is passed to Exception, so getMessage returns null and callers read the
     * two fields instead.
     */
    public WalletApplicationNotFoundException(String walletAppId, int qualifier) {
        this.walletAppId = walletAppId;
        this.qualifier = qualifier;
    }
    
    public String getWalletAppId() {
        return walletAppId;
    }

    public int getQualifier() {
        return qualifier;
    }
    
}
