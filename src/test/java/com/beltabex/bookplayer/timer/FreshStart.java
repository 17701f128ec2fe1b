package com.beltabex.bookplayer.timer;

import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.licensing.LicenseManager;
import com.beltabex.bookplayer.pipeline.PipelineThread;
import com.beltabex.bookplayer.util.AppPreferences;

import java.lang.reflect.Field;

/**
 * Robolectric keeps one sandbox, and so the app's static singletons, across tests: a test that
 * begins as a new install forgets those of the tests before it (the old pipeline thread stops).
 */
public class FreshStart {
    public static void forgetSingletons() throws Exception {
        PipelineThread old = (PipelineThread) take(PipelineThread.class);
        if (old != null)
            old.getHandler().getLooper().quit();
        take(AppPreferences.class);
        take(BookDatabase.class);
        take(LicenseManager.class);
    }

    private static Object take(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        Object value = field.get(null);
        field.set(null, null);
        return value;
    }
}
