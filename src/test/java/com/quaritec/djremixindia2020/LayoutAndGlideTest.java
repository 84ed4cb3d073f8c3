/*
 * Checks that ColumnGridLayoutManager replaces its starting span count with one computed from the
 * list's width, both when the width is known on attach and after the first layout. It also checks
 * that Glide reads the app's module and decodes in ARGB_8888.
 */
package com.quaritec.djremixindia2020;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutAndGlideTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final FrameLayout root = new FrameLayout(activity);
    private final DetachingRecyclerView list = new DetachingRecyclerView(activity);
    // Screen 320 px wide and 2 desired columns: a column of 160 px; 1000 / 6 = 166 is the closest.
    private final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);

    {
        activity.setContentView(root);
        list.setLayoutManager(manager);
    }

    @Test
    public void aListWithAWidthGetsTheColumnCountOfItsRule() {
        assertEquals(320, ScreenUtils.getScreenWidth(activity));
        // Laid out before it is added, so the 1000-pixel width is already known when the list is
        // attached.
        list.layout(0, 0, 1000, 100);
        root.addView(list, new FrameLayout.LayoutParams(1000, 100));
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    public void aListWithNoWidthYetGetsItsCountAfterItsFirstLayout() {
        root.addView(list, new FrameLayout.LayoutParams(1000, 100));
        // Without a layout yet, the count is still the 2 given to the constructor.
        assertEquals(2, manager.getSpanCount());
        // Running the queued main-thread work performs the first layout, after which the count is
        // 6.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    public void glideReadsTheModuleFromTheManifestAndDecodesInArgb8888() throws Exception {
        Glide glide = Glide.get(activity);
        // decodeFormat is private to Glide and read by reflection, so a renamed field would throw
        // NoSuchFieldException.
        java.lang.reflect.Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
