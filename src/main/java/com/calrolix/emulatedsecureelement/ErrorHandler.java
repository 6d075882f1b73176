package com.calrolix.emulatedsecureelement;

/**
 * Stands in for an applet that is not emulated: every command gets the status word 6A82
 * (application not found).
 */
public class ErrorHandler implements ApduHandler{

    private ErrorHandler() {
    }

    /**
     * Get an instance for the given AID.
     * @return an ErrorHandler.
     */
    public static ErrorHandler getInstance( String aid ){
        return new ErrorHandler();
    }

    @Override
    public void reset() {
    }

    @Override
    public void setEnabled(boolean isEnable) {
    }

    @Override
    public byte[] process(byte[] command) {
        return new byte[]{(byte) 0x6A, (byte) 0x82};
    }

    @Override
    public boolean isLocked() {
        return false;
    }
}
