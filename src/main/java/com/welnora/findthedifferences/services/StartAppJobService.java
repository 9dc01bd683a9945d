/*
 * Runs CyteVio.loadCyteVio on JobIntentService's worker thread once per enqueued intent; the
 * intent's contents aren't read.
 */
package com.welnora.findthedifferences.services;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import cytevio.CyteVio;

/**
 * Start-up background work enqueued by the splash: caches the house-ad config.
 */
public class StartAppJobService extends JobIntentService {

    /**
     * JobIntentService needs one fixed job id for all work enqueued to the same service.
     */
    private static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, StartAppJobService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        CyteVio.loadCyteVio(getApplicationContext());
    }
}
