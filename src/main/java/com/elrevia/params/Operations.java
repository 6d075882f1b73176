package com.elrevia.params;

public enum Operations {
    /** Operation for data synchronise */
    SYNCHRONISE("SYNCHRONISE"),

    /** Operation to exchange data used by NFC or BT peer to peer */
    EXCHANGE_SE_DATA("EXCHANGE_SE_DATA"),
    
    /** Operation to do nothing */
    NOP("NOP");
    
    private Operations(String type) {
        // Each type string equals the constant's name, so getType() currently matches name().
        this.type = type;
    }
    
    private String type;

    public final String getType() {
        return type;
    }
}
