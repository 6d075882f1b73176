/*
 * Keeps an int qualifier and a WalletMetadata reference, both set once by the constructor and read
 * back through two getters, with no setters.
 */
package com.braveto.telmerex.sdk;

import com.elrevia.params.WalletMetadata;

/**
 * One e-key: a deployed wallet application's qualifier and metadata.
 */
public class Ekey {
    private int qualifier;
    private WalletMetadata metadata;

    public Ekey(int qualifier, WalletMetadata metadata) {
        this.qualifier = qualifier;
        this.metadata = metadata;
    }

    public int getQualifier() {
        return qualifier;
    }

    public WalletMetadata getMetadata() {
        return metadata;
    }
}
