/*
 * Shows a list of strings, one per row of the blue_lv_item layout, each written into that row's
 * tvBluetooth text view.
 */
package com.elrivia.app.home.adapter

import android.content.Context

import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.elrivia.app.R

class BLAdapter(context: Context, mData: List<String>) :
        MultiLayoutRecyclerAdapter<String>(R.layout.blue_lv_item, context, mData) {

    override fun onBindBodyView(holder: MultiLayoutViewHolder?, data: String?, realPosition: Int) {
        // The safe call skips binding when the holder is null; a null string is passed on
        // unchanged.
        holder?.setViewText(R.id.tvBluetooth,data)
    }
}
