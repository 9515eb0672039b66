/*
 * Dialog that promotes another app. OK opens that app's store listing and closes the dialog;
 * Dismiss only closes it.
 */
package com.prireto.cleanflight_flasher

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment

class NewCliDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val inflate = inflater.inflate(R.layout.adv, null)
        val buttonOK = inflate.findViewById<Button>(R.id.buttonOK)
        val buttonDismiss = inflate.findViewById<Button>(R.id.buttonDismiss)
        buttonOK.setOnClickListener {
            try {
                // Tries the market: URI first. If no activity can handle it, the catch opens the
                // same listing as a web page.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.newcli")))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.newcli")))
            }
            dismiss()
        }

        buttonDismiss.setOnClickListener {
            dismiss()
        }
        // Title for the dialog; the layout itself is the adv view.
        dialog?.setTitle("new CLI")
        return inflate
    }
}
