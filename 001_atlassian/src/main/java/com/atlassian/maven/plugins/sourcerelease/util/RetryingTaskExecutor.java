/*
 * Runs a Callable until it succeeds or an attempt limit is reached, sleeping between attempts.
 * runTask loops, and on each pass rerun stores the task's result, counts failures and decides
 * whether to go again. Between passes the delay is either multiplied by the back-off factor up to
 * a ceiling or reset to the initial value. The last result sits in a volatile field read through
 * getObjectToReturn. The failure count is instance state, so concurrent runTask calls on one
 * executor would share it.
 */
package com.atlassian.maven.plugins.sourcerelease.util;

import java.util.concurrent.Callable;

import org.apache.maven.plugin.logging.Log;

public class RetryingTaskExecutor<T> {
    private final Log log;
    public static final long DEFAULT_MAX_RETRY_DELAY = 20000;
    public static final int DEFAULT_MAX_RETRIES = 5;
    public static final int DEFAULT_INITIAL_RETRY_DELAY = 1000;
    public static final int DEFAULT_BACK_OFF_MULTIPLIER = 2;


    private final long initialRetryDelay;
    private final long maxRetryDelay;
    /**
     * Total number of attempts including the first, not the number of retries after it.
     */
    private final int maxRetries;
    private final boolean useExponentialBackOff;
    private final long backOffMultiplier;
    /**
     * When false, a task that exhausts its attempts ends quietly after logging, and
     * getObjectToReturn keeps whatever it held before.
     */
    private final boolean rethrowLastException;

    protected volatile T objectToReturn;
    /**
     * Reset at the start of each runTask call, so a reused executor gives every task all its
     * retries.
     */
    private int failures;

    public RetryingTaskExecutor(long initialRetryDelay, long maxRetryDelay, int maxRetries, long backOffMultiplier, boolean useExponentialBackOff, boolean rethrowLastException, Log log) {
        this.initialRetryDelay = initialRetryDelay;
        this.maxRetryDelay = maxRetryDelay;
        this.maxRetries = maxRetries;
        this.useExponentialBackOff = useExponentialBackOff;
        this.backOffMultiplier = backOffMultiplier;
        this.rethrowLastException = rethrowLastException;
        this.log = log;
    }

    /**
     * Uses a 1000 ms first delay doubling up to 20000 ms, and rethrows the final exception. With
     * maxRetries 5 the sleeps are 1000, 2000, 4000 and 8000 ms, and the fifth failure ends the
     * run.
     */
    public RetryingTaskExecutor(Log log, int maxRetries) {
        this(DEFAULT_INITIAL_RETRY_DELAY, DEFAULT_MAX_RETRY_DELAY, maxRetries, DEFAULT_BACK_OFF_MULTIPLIER, true, true, log);
    }

    public void runTask(Callable<T> task) throws Exception {
        // The task's class name stands in as its name in log messages.
        runTask(task.getClass().getName(), task);
    }

    public void runTask(String taskName, Callable<T> task) throws Exception {
        boolean run = true;
        long retryDelay = initialRetryDelay;
        failures = 0;

        while(run) {
            // rerun returns true only after a failed attempt followed by a completed sleep.
            run = rerun(task, taskName, retryDelay);
            if(useExponentialBackOff) {
                // The delay grows after each attempt for the next sleep, e.g. 1000 then 2000 then
                // 4000, and is capped at maxRetryDelay.
                retryDelay = retryDelay * backOffMultiplier;
                if(retryDelay > maxRetryDelay) {
                    retryDelay = maxRetryDelay;
                }
            } else {
                retryDelay = initialRetryDelay;
            }
        }
    }

    private boolean rerun(Callable<T> task, String taskName, long retryDelay) throws Exception {
        try {
            // The result is stored only on success, so a failing call leaves the previous value in
            // place.
            objectToReturn = task.call();
            if(failures > 0) {
                log.info("Task '" + taskName + "' finished successfully during retry number " + failures);
            }
            return false;
        } catch (Exception e) {
            failures++;
            log.info("Task '" + taskName + "' was unsuccessful. Run " + failures + " / " + maxRetries + ". Exception thrown when running task '" + taskName + "', with message: " + e.getMessage());
            log.debug("Full stack trace: ", e);
            // A maxRetries of 0 or 1 stops after the first failure.
            if (failures >= maxRetries) {
                log.error("Failed to run task '" + taskName + "' after " + failures + " attempts. Task was not executed.");
                if (rethrowLastException) {
                    log.error("Exception being rethrown");
                    // The original exception, not a wrapper, reaches the caller of runTask.
                    throw e;
                } else {
                    log.error("Final exception was ", e);
                    return false;
                }
            }
            log.info("Waiting " + retryDelay + "ms before retrying...");
            try {
                Thread.sleep(retryDelay);
                return true;
            } catch (InterruptedException inter) {
                log.warn("Retry was interrupted! Task was not run.");
                // The interrupt flag is restored for callers to see. The task is abandoned without
                // an exception even when rethrowLastException is set.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public T getObjectToReturn() {
        return objectToReturn;
    }
}
