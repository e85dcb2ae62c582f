package com.talnobex.ota.checker.utils;

import android.app.Activity;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

/**
 * Base of the validators: a check run on the shared pool, which may queue a follow-up task and
 * keeps its last result for readers on other threads.
 */
public abstract class CallableWithFutureTask implements Callable<Boolean> {

    protected Activity activity;
    protected ExecutorService executorService;
    protected FutureTask nextFT = null;

    /** false until the check stores a result */
    protected volatile boolean result = false;

    public CallableWithFutureTask(Activity activity, ExecutorService executorService) {
        this.activity = activity;
        this.executorService = executorService;
    }

    public void setNextFT(FutureTask nextFT) {
        this.nextFT = nextFT;
    }

    public void setResult(Boolean result) {
        this.result = result;
    }

    public boolean getResult() {
        return result;
    }
}
