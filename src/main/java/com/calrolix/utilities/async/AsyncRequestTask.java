package com.calrolix.utilities.async;

/**
 * Used to create a request class for an AsyncRequestQueue
 * <p>
 * A request task has a maximum lifetime from scheduling
 * to terminate to stop being able to communicate with
 * the requester.
 * <p>
 * The same is valid for the request going in the other
 * direction (from the requester to the executing task).
 **/
public interface AsyncRequestTask {

    /**
     * starts the task execution
     * <p>
     * This call is blocking
     */
    void start();

    /**
     * terminates the task execution
     * <p>
     * MUST cancel the operation ASAP, but CAN be finished for some
     * period before the operation is terminated.
     * <p>
     * CAN NOT disrupt the operation if the environment
     * is in an unstable state
     */
    void terminate();
}
