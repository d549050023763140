// Stand-in for Android-PickerView (not served; not the library): gets the inflated custom layout
// to wire its own views (title, confirm, cancel).
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
