package com.welsalio.sql;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app's start of the library: serves its database example.db until stopped. Run by README's start command. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void serve() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Opening then closing creates example.db, so there is a database to serve.
        app.openOrCreateDatabase("example.db", Context.MODE_PRIVATE, null).close();
        SqlScoutServer.create(app, app.getPackageName());
        System.out.println("Serving example.db for " + app.getPackageName() + "; stop with Ctrl-C");
        // The thread waits on itself forever, so only Ctrl-C ends the run.
        Thread.currentThread().join();
    }
}
