/*
 * Base for pages with a toolbar. The toolbar is looked up in onViewCreated, so subclasses must
 * call super first, as LogcatFragment and RouteFragment do, before using it.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import io.nekohasekai.sagernet.R

/**
 * A page with a Toolbar (id `toolbar`) in its layout, held as [toolbar]. MainActivity hands key
 * presses to the page it shows through [onKeyDown] first; true means the page took the key.
 */
open class ToolbarFragment(@LayoutRes contentLayoutId: Int) : Fragment(contentLayoutId) {

    lateinit var toolbar: Toolbar

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
    }

    /**
     * By default a page declines every key, so the activity handles it.
     */
    open fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = false
}
