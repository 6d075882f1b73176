package com.elrevia.sdk.exceptions;

import com.elrevia.params.SeType;

/**
 * Checked exception for an SE type that the SDK was not set up for.
 */
public class SETypeNotSupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    public SETypeNotSupportedException(SeType seType) {
        super("SE type not supported: " + seType);
    }
}
