/*
 * Full-screen dialog that renders Markdown text. setMarkDown must be called before the view is
 * created, because the text is loaded only in onCreateView. onCreate applies the full-screen
 * style, and onStart stretches the window.
 */
package com.prireto.cleanflight_flasher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import us.feras.mdv.MarkdownView

class MarkdownDialogFragment : DialogFragment() {

    private var markdownView: MarkdownView? = null
    /**
     * Held only in this field; calling setMarkDown after the view exists does not refresh the
     * displayed content.
     */
    private var markDown = ""

    override fun onStart() {
        super.onStart()

        // Sized in onStart, once the dialog window exists, so it fills the screen in both
        // directions.
        dialog?.window?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val inflate = inflater.inflate(R.layout.markdown_viewer, null)
        markdownView = inflate.findViewById(R.id.markdownView)
        markdownView?.loadMarkdown(markDown)
        return inflate
    }

    fun setMarkDown(markDown: String) {
        this.markDown = markDown
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }
}
