package com.caltezo.view.titlebar

import androidx.recyclerview.widget.RecyclerView

/**
 * Told when the user selects another title of TitleBarSelectView.
 */
interface OnSelectTitleListener {
    fun onSelectTitle(titleId: String, recyclerView: RecyclerView)
}
