/*
 * Counts down a fixed number of attempts with a fixed sleep after each. Callers invoke retryImpl
 * repeatedly, and once the count reaches zero the next call throws instead of running the task.
 */
package com.dalvetec.mobileapp.utils;

public class Retry {
    int retryAttempts = 0;
    final long TIME_TO_WAIT;

    public interface RetryImpl{
        public Boolean run() throws Exception;
    }

    public Retry(int retryAttempts, long timeToWait){
        this.retryAttempts = retryAttempts;
        TIME_TO_WAIT = timeToWait;
    }

    // Runs one attempt and then waits; throws once all attempts are used up.
    public void retryImpl(RetryImpl impl) throws Exception {
        if(!shouldRetry()){
            throw new Exception("Retry attempts completed.");
        }

        // Decrementing first means an attempt that throws still uses up a count; its exception
        // propagates and skips the wait.
        retryAttempts--;
        impl.run();
        waitBeforeNextRetry();
    }

    public boolean shouldRetry(){
        return (this.retryAttempts > 0);
    }

    public void waitBeforeNextRetry() {
        try{
            Thread.sleep(TIME_TO_WAIT);
        }catch (Exception e){}
    }
}
