/*
 * Checks two custom widgets in a Robolectric activity. DetachingRecyclerView must keep its adapter
 * while attached to the window and drop it on removal. CustomCheckboxPreference must make its
 * title wrap to more than one line when bound, and binding a view that has no title must not
 * throw.
 */
package com.quaritec.djremixindia2020;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        // The root is set as the content view so it is attached to the window; adding the list to
        // it then attaches the list as well.
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());

        // Removing the view detaches it from the window, which is when the adapter must be
        // dropped.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    /**
     * The constructor is reached through reflection with setAccessible(true), so a holder can be
     * built for any view.
     */
    private static PreferenceViewHolder holder(View view) throws Exception {
        java.lang.reflect.Constructor<PreferenceViewHolder> constructor =
                PreferenceViewHolder.class.getDeclaredConstructor(View.class);
        constructor.setAccessible(true);
        return constructor.newInstance(view);
    }

    @Test
    public void checkboxPreferenceTitleWrapsAndAMissingTitleIsTolerated() throws Exception {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // Forcing single-line first means the false assertion after binding proves the bind itself
        // changed it.
        title.setSingleLine(true);

        preference.onBindViewHolder(holder(view));
        assertFalse(title.isSingleLine());

        // A bare FrameLayout has no android.R.id.title child; the test passes as long as binding
        // does not throw.
        preference.onBindViewHolder(holder(new FrameLayout(activity)));
    }
}
