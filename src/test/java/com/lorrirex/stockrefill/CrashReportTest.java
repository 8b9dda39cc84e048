package com.lorrirex.stockrefill;

import static org.junit.Assert.assertEquals;

import android.app.job.JobScheduler;
import android.content.Context;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /**
     * ACRA 4.11.1 turns NOTIFICATION into SILENT from Android 8 on, so on SDK 35 the report is
     * stored and handed to its sender job (which nothing runs here) instead of a notification.
     */
    @Test
    public void aHandledExceptionIsStoredAndHandedToTheSender() {
        Context app = RuntimeEnvironment.getApplication();
        ACRA.getErrorReporter().handleException(new IllegalStateException("boom"));
        Host.await(() -> true);
        assertEquals(1, app.getDir("ACRA-unapproved", Context.MODE_PRIVATE).list().length);
        assertEquals(SenderService.class.getName(), app.getSystemService(JobScheduler.class)
                .getAllPendingJobs().get(0).getService().getClassName());
    }
}
