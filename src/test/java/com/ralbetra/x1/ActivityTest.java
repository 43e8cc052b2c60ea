package com.ralbetra.x1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.FrameLayout;

import org.junit.Test;

public class ActivityTest extends AppTestBase {
    @Test
    public void appStartsWithBundledPage() {
        assertEquals("file:///android_asset/index.html", loaded().get(0));
        FrameLayout content = activity.findViewById(android.R.id.content);
        assertSame(activity.mainWebView, content.getChildAt(0));
    }
}
