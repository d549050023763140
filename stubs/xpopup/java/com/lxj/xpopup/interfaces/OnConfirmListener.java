// Stand-in for XPopup (not served; not the library): the confirm-button callback, a SAM interface.
package com.lxj.xpopup.interfaces;

public interface OnConfirmListener {
    void onConfirm();
}
