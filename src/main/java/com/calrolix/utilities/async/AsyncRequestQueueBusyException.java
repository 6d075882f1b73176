package com.calrolix.utilities.async;

/**
 * Thrown when a task is scheduled while another one is still pending.
 **/
public class AsyncRequestQueueBusyException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Package-private, so code outside this package must supply a message.
     */
    AsyncRequestQueueBusyException() {
    }

    public AsyncRequestQueueBusyException(String msg) {
        super(msg);
    }

}
