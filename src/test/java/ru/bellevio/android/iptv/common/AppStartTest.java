package ru.bellevio.android.iptv.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appResourcesLoadOnSdk35() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(35, Build.VERSION.SDK_INT);
        assertEquals("ru.bellevio.android.iptv.common", context.getPackageName());
        assertEquals("IPTV", context.getString(R.string.app_name));
    }
}
