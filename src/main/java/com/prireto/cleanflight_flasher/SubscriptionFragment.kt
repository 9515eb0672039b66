/*
 * Fragment that shows a title, a price and a buy button, and passes a tap on the button to its
 * listener.
 */
package com.prireto.cleanflight_flasher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment

class SubscriptionFragment : Fragment() {
    /**
     * Nullable; if it is unset, a tap on buy does nothing.
     */
    var listener: BuyListener? = null
    /**
     * These strings are copied into the views only in onCreateView, so they must be set before the
     * view is created.
     */
    var buyText = ""
    var price = ""
    var title = ""

    interface BuyListener {
        fun onBuy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_subscription, container, false)
        view.findViewById<TextView>(R.id.textViewPrice).text = price

        view.findViewById<Button>(R.id.buttonBuy).apply {
            text = buyText
            setOnClickListener {
                listener?.onBuy()
            }
        }
        view.findViewById<TextView>(R.id.subscriptioTitleTextView).apply {
            text = title
        }
        return view
    }
}
