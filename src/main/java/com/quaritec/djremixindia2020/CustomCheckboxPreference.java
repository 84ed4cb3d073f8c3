/*
 * A checkbox preference whose title may wrap onto several lines; its four constructors just pass
 * their arguments on to CheckBoxPreference.
 */
package com.quaritec.djremixindia2020;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    /**
     * Lets the preference title wrap onto multiple lines.
     *
     * @param holder The PreferenceViewHolder for this preference
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The base binding runs first, so the title view already holds its text when single-line
        // mode is turned off.
        super.onBindViewHolder(holder);

        // Allow the title to span multiple lines
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // A layout with no view under android.R.id.title leaves the binding as the base class made
        // it.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
