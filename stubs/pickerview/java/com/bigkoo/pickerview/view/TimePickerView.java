// Stand-in for Android-PickerView (not served; not the library): a bottom dialog holding the
// custom layout, whose WheelViews (ids year, month, day, hour, min, second of the app's layout)
// show the date, kept inside the range; returnData() reports the wheels' date.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.contrarywind.view.WheelView;
import java.util.Calendar;

public class TimePickerView {
    private static final String[] IDS = {"year", "month", "day", "hour", "min", "second"};
    private static final String[] LABELS = {"年", "月", "日", "时", "分", "秒"};
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private final OnTimeSelectListener listener;
    private final View content;
    private final Dialog dialog;
    private final WheelView[] wheels = new WheelView[6];
    private final int[] lo, hi;

    public TimePickerView(Context context, OnTimeSelectListener listener, int layoutRes, CustomListener customListener,
                          boolean[] type, Calendar date, Calendar start, Calendar end, int textColorCenter) {
        this.listener = listener;
        content = LayoutInflater.from(context).inflate(layoutRes, new FrameLayout(context), false);
        if (customListener != null) customListener.customLayout(content);
        if (start == null) { start = Calendar.getInstance(); start.set(1900, 0, 1, 0, 0, 0); }
        if (end == null) { end = Calendar.getInstance(); end.set(2100, 11, 31, 23, 59, 59); }
        Calendar initial = date != null ? date : Calendar.getInstance();
        lo = values(start);
        hi = values(end);
        int[] now = values(initial);
        for (int i = 0; i < 6; i++) {
            WheelView w = content.findViewById(context.getResources().getIdentifier(IDS[i], "id", context.getPackageName()));
            wheels[i] = w;
            final String label = LABELS[i];
            w.setFormatter(v -> (v < 10 ? "0" : "") + v + label);
            w.setVisibility(type[i] ? View.VISIBLE : View.GONE);
            // NumberPicker has setTextColor only from API level 29, so on older devices the wheels
            // keep the theme's text colour; the library's own WheelView draws the centre colour on
            // every API level.
            if (Build.VERSION.SDK_INT >= 29) w.setTextColor(textColorCenter);
            w.setMinValue(0);
            w.setMaxValue(9999);
            w.setValue(now[i]);
            w.setOnValueChangedListener((picker, oldVal, newVal) -> keepInRange());
        }
        keepInRange();
        // The picker is shown in its own Dialog anchored to the bottom of the screen; the library
        // by default adds its view into the activity's window content and uses a dialog only when
        // configured as one.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Year, month (1-12), day, hour, minute, second of c. */
    private static int[] values(Calendar c) {
        int[] v = new int[6];
        for (int i = 0; i < 6; i++) v[i] = c.get(FIELDS[i]) + (i == 1 ? 1 : 0);
        return v;
    }

    /** Narrows each wheel to what the range allows given the wheels before it. */
    private void keepInRange() {
        boolean atStart = true, atEnd = true;
        for (int i = 0; i < 6; i++) {
            int fullMax = i == 1 ? 12 : i == 3 ? 23 : i > 3 ? 59 : 0;
            if (i == 2) {
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(wheels[0].getValue(), wheels[1].getValue() - 1, 1);
                fullMax = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
            int min = i == 0 || atStart ? lo[i] : (i == 1 || i == 2 ? 1 : 0);
            int max = i == 0 ? hi[i] : atEnd ? Math.min(hi[i], fullMax) : fullMax;
            WheelView w = wheels[i];
            w.setMinValue(0);
            w.setMaxValue(max);
            w.setMinValue(min);
            atStart &= w.getValue() == lo[i];
            atEnd &= w.getValue() == hi[i];
        }
    }

    public void show() { dialog.show(); }

    public void dismiss() { dialog.dismiss(); }

    /** Reports the date the wheels show to the OnTimeSelectListener. */
    public void returnData() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(wheels[0].getValue(), wheels[1].getValue() - 1, wheels[2].getValue(),
                wheels[3].getValue(), wheels[4].getValue(), wheels[5].getValue());
        listener.onTimeSelect(c.getTime(), content);
    }
}
