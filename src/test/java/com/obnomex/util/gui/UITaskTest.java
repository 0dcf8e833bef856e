package com.obnomex.util.gui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A UITask does its work only while the activity it is attached to is alive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UITaskTest {

    static class CountingTask extends UITask {
        int performed;

        @Override
        protected void perform() {
            performed++;
        }
    }

    @Test
    public void performsOnlyWhileTheAttachedActivityIsAlive() {
        CountingTask task = new CountingTask();
        task.run();
        assertEquals(0, task.performed);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        task.attach(controller.get());
        task.run();
        assertEquals(1, task.performed);

        controller.pause().stop().destroy();
        task.run();
        assertEquals(1, task.performed);
    }
}
