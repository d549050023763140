package com.caltezo.view.titlebar

/**
 * One title of TitleBarSelectView: the text shown, the id handed to OnSelectTitleListener, and
 * whether it is the selected one.
 */
class TitleBar(val title: String, val titleId: String, var isSelect: Boolean)
