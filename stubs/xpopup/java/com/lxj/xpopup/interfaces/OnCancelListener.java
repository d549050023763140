// Stand-in for XPopup (not served; not the library): the cancel-button callback, a SAM interface.
package com.lxj.xpopup.interfaces;

public interface OnCancelListener {
    void onCancel();
}
