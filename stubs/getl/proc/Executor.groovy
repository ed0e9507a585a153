/*
 * Stand-in for GETL 4 (getl.proc.Executor), written from this project's callers: runs code in the
 * background every waitTime milliseconds until it is stopped.
 */
package getl.proc

import getl.lang.Getl

class Executor {
    /** Pause between runs in milliseconds */
    Long waitTime = 500
    /** Log errors of the runs */
    Boolean logErrors = true
    /** Getl instance for logging */
    Getl dslCreator

    private volatile Boolean isStopBackground = false
    private Thread backgroundThread

    /** Run code every waitTime until stopBackground is called */
    void startBackground(Closure code) {
        isStopBackground = false
        backgroundThread = Thread.startDaemon('getl-executor') {
            while (!isStopBackground) {
                try {
                    code.call()
                }
                catch (Throwable e) {
                    if (logErrors) {
                        if (dslCreator != null) dslCreator.logError('Error in background code', e) else e.printStackTrace()
                    }
                }
                if (!isStopBackground) sleep(waitTime)
            }
        }
    }

    /** Stop the background runs; may be called from the background code */
    void stopBackground() {
        isStopBackground = true
        if (backgroundThread != null && backgroundThread != Thread.currentThread()) backgroundThread.join()
    }

    /** Run code and ignore its errors */
    static void RunIgnoreErrors(Closure code) {
        try {
            code.call()
        }
        catch (Throwable ignored) { }
    }
}
