package com.priletro.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test public void preparedUpdateIsSharedThroughTheUpdatesProvider() {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".updates", UpdateJob.target(context));
        assertEquals("content://com.priletro.app.updates/updates/Priletro.apk", uri.toString());
    }
}
