package com.systinet.platform.tool.job;

/**
 * Base of jobs that can be asked to stop: the job checks {@link #isStopped()} and ends early.
 */
public abstract class AbstractJob implements Job {

    private volatile boolean stopped;

    /**
     * Asks the running job to stop.
     */
    public void stop() {
        stopped = true;
    }

    /**
     * @return true once a stop has been asked for
     */
    protected boolean isStopped() {
        return stopped;
    }
}
