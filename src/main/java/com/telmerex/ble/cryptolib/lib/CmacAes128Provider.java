/*
 * Publishes a security provider named CmacAes128 whose one entry maps the Mac algorithm name
 * CmacAes128 to CmacAes128Impl.
 */
package com.telmerex.ble.cryptolib.lib;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

/**
 * Provider class which publishes the CMAC algorithm "CmacAes128".
 */
public final class CmacAes128Provider extends Provider {
    /**
     * Constructor.
     */
    public CmacAes128Provider() {
        super("CmacAes128",
              1.0,
              "CMAC AES128 provider implementing CMAC with AES128");

        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public final Object run() {
                // The "Mac." prefix lets Mac.getInstance("CmacAes128", provider) find and
                // instantiate CmacAes128Impl, as CryptoLib's constructor does.
                CmacAes128Provider.this.put("Mac.CmacAes128", "com.telmerex.ble.cryptolib.lib.CmacAes128Impl");
                return null;
            }
        });
    }
}
