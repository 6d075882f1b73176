package com.calrolix.utilities.async;

/**
 * Single worker thread that executes one {@link AsyncRequestTask} at a time
 * and passes a result object from the task back to a waiting caller.
 **/
public class AsyncRequestQueue extends Thread {
    /**
     * Shared by every caller of claimReference. It is cleared when the last reference is released
     * or the worker loop exits, so the next claim starts a new thread.
     */
    private static AsyncRequestQueue instance;
    private final Object taskLock = new Object();
    private final Object submitLock = new Object();
    /**
     * Counts claimReference calls not yet matched by releaseReference. Only a drop to exactly zero
     * stops the worker.
     */
    private int referenceCount;
    private AsyncRequestTask pendingTask;
    private AsyncRequestTask runningTask;
    private volatile boolean stopRequested = false;
    /**
     * Handoff slot between a task and getSubmittedObject. Each read consumes it by resetting it to
     * null.
     */
    private Object submittedObject = null;

    private AsyncRequestQueue() {
        super("AsyncRequest");
    }

    private void setSubmittedObject(Object o) {
        synchronized (submitLock) {
            submittedObject = o;
            // Wakes a caller blocked in getSubmittedObject. notify wakes only one waiter.
            submitLock.notify();
        }
    }

    /**
     * acquires a reference to the queue instance
     *
     * @return the queue instance
     */
    public static AsyncRequestQueue claimReference() {
        // The thread is started only on the first claim. For example, claim, claim, release leaves
        // the count at 1 and the thread running.
        if (instance == null) {
            instance = new AsyncRequestQueue();
            instance.start();
        }

        instance.referenceCount++;
        return instance;
    }

    /**
     * cancels the operation that currently
     * occupies the AsyncRequestQueue or does nothing
     * if no such operation exists.
     *
     */
    public void cancelRequest() {
        synchronized (taskLock) {
            if (runningTask != null) {
                runningTask.terminate();
                // Posting null wakes a blocked getSubmittedObject caller, so it returns null
                // instead of waiting for the terminated task.
                setSubmittedObject(null);
            }
        }
    }

    /**
     * gets the object passed by the operation how it was
     * completed.
     * <p>
     * This function only returns values from operations
     * that provided one and is blocking if the caller of this
     * function has been faster than the caller of the
     * setSubmitObject function.
     *
     * @return the object passed with setSubmitObject
     */
    public Object getSubmittedObject() {
        synchronized (submitLock) {
            // With no references left nothing will submit, so this returns at once instead of
            // blocking.
            if (submittedObject == null && referenceCount != 0) {
                try {
                    submitLock.wait();
                } catch (InterruptedException e) {
                    submittedObject = null;
                }
            }

            Object returnValue = submittedObject;
            // Each submitted object reaches one reader only. A second call waits for the next
            // submission.
            submittedObject = null;

            return returnValue;
        }
    }

    /**
     * releases a reference to the queue
     * <p>
     * Must be called to ensure the AsyncRequestQueue is able
     * to shutdown gracefully and release all resources in case the
     * queue is not used any longer.
     * <p>
     * If the referenceCount reaches 0, the current operation (if
     * any) on the queue will be canceled, the pending one dropped
     * and the worker thread stopped.
     */
    public void releaseReference() {
        referenceCount--;
        if (referenceCount == 0) {
            synchronized (taskLock) {
                stopRequested = true;
                pendingTask = null;
                // Cancelled after the stop and the drop, under the lock, so a running task returns
                // to the stop check and the worker takes no pending task before join.
                cancelRequest();
                // Wakes the worker if it is idle in wait, so it sees stopRequested.
                taskLock.notify();
            }

            try {
                if (this.isAlive()) {
                    this.join();
                }
            } catch (InterruptedException e) {
                // ignore
            }

            instance = null;
        }
    }

    /**
     * starts the internal thread loop
     * tasks are executed until releaseReference is called.
     */
    @Override
    public void run() {
        while (true) {
            try {
                synchronized (taskLock) {
                    if (!stopRequested && pendingTask == null) {
                        taskLock.wait();
                    }

                    // Stop is checked after waking and before taking a task, so a pending task is
                    // not started once stop is requested.
                    if (stopRequested) {
                        break;
                    }

                    if (pendingTask != null) {
                        // Moving the task out of pending lets schedule accept one more task while
                        // this one runs.
                        runningTask = pendingTask;
                        pendingTask = null;
                    }
                }

                // run the task outside the synchronized block
                // to not make the class a blocking
                // implementation
                runningTask.start();

                synchronized (taskLock) {
                    // Cleared under the lock, so cancelRequest does not terminate a task that has
                    // already returned.
                    runningTask = null;
                }

            } catch (Exception e) {
                // whatever happens inside a task
                // must be non-fatal for the queue
                e.printStackTrace();
            }
        }

        instance = null;
        stopRequested = false;
    }

    /**
     * schedules a new task for execution
     * <p>
     * WARNING: If there is an operation already scheduled
     * an exception will be thrown. A scheduled operation
     * has to be started or canceled before a new
     * operation can be scheduled.
     *
     * @param operation the task to be used for execution
     * @throws AsyncRequestQueueBusyException
     *          thrown if there is a currently pending operation
     */
    public void schedule(AsyncRequestTask operation) throws AsyncRequestQueueBusyException {
        if (operation == null) {
            throw new NullPointerException("Task can't be null");
        }

        synchronized (taskLock) {
            // Only the pending slot is checked. At most one task runs and one waits.
            if (pendingTask != null) {
                throw new AsyncRequestQueueBusyException(
                        "Operation can not be scheduled as VisMPL is busy");
            }

            pendingTask = operation;
            taskLock.notify();
        }
    }

    /**
     * notifies the caller (blocked by getSubmittedObject) about
     * the completion of an task.
     *
     * @param object an object instance which will be return from getSubmittedObject
     */
    public void setSubmitObject(Object object) {
        // Null is reserved for the cancel signal from cancelRequest, so a task cannot submit it.
        if (object == null) {
            throw new NullPointerException("Submit object can't be null");
        }

        setSubmittedObject(object);
    }

}
