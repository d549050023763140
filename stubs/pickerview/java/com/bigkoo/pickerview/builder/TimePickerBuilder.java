// Stand-in for Android-PickerView (not served; not the library): collects the time picker's
// settings; build() makes the TimePickerView. The line-spacing, visible-count, divider-colour and
// centre-label settings are look-only and the NumberPicker wheels do not take them.
package com.bigkoo.pickerview.builder;

import android.content.Context;
import android.graphics.Color;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import java.util.Calendar;

public class TimePickerBuilder {
    private final Context context;
    private final OnTimeSelectListener listener;
    private Calendar date, start, end;
    private int layoutRes, textColorCenter = Color.BLACK;
    private CustomListener customListener;
    private boolean[] type = {true, true, true, true, true, true};

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public TimePickerBuilder setDate(Calendar date) { this.date = date; return this; }

    public TimePickerBuilder setRangDate(Calendar start, Calendar end) { this.start = start; this.end = end; return this; }

    public TimePickerBuilder setLayoutRes(int layoutRes, CustomListener customListener) {
        this.layoutRes = layoutRes;
        this.customListener = customListener;
        return this;
    }

    /** Which of year, month, day, hour, minute, second are shown. */
    public TimePickerBuilder setType(boolean[] type) { this.type = type; return this; }

    public TimePickerBuilder isCenterLabel(boolean centerOnly) { return this; }

    public TimePickerBuilder setDividerColor(int color) { return this; }

    public TimePickerBuilder setItemVisibleCount(int count) { return this; }

    public TimePickerBuilder setTextColorCenter(int color) { textColorCenter = color; return this; }

    public TimePickerBuilder setLineSpacingMultiplier(float multiplier) { return this; }

    public TimePickerView build() {
        return new TimePickerView(context, listener, layoutRes, customListener, type, date, start, end, textColorCenter);
    }
}
