/*
 * RecyclerView helpers: a vertical LinearLayoutManager that swallows index errors during layout, a
 * scroll that chooses between jumping and animating, and snackbar shortcuts for fragments.
 */
package io.nekohasekai.sagernet.ktx

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar

/** A LinearLayoutManager that survives the adapter changing under a layout pass. */
class FixedLinearLayoutManager(val recyclerView: RecyclerView) :
    LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            // An IndexOutOfBoundsException just ends this layout pass; any other exception still
            // propagates.
            super.onLayoutChildren(recycler, state)
        } catch (ignored: IndexOutOfBoundsException) {
        }
    }
}

/** Scrolls to [index], or jumps there when [force] is set or it is far away. */
fun RecyclerView.scrollTo(index: Int, force: Boolean = false) {
    // The forced jump is posted so it runs after pending layout; the checks below still run now
    // and may also scroll.
    if (force) post { scrollToPosition(index) }
    val manager = layoutManager as? LinearLayoutManager ?: return
    val first = manager.findFirstVisibleItemPosition()
    val last = manager.findLastVisibleItemPosition()
    if (index in first..last) return
    // NO_POSITION means nothing is laid out yet. Example: with rows 0 to 5 visible, index 25 jumps
    // (distance 25), while index 8 animates (distance 8).
    if (first == RecyclerView.NO_POSITION || kotlin.math.abs(index - first) > 10) {
        scrollToPosition(index)
    } else {
        smoothScrollToPosition(index)
    }
}

fun Fragment.snackbar(text: CharSequence): Snackbar =
    Snackbar.make(requireView(), text, Snackbar.LENGTH_LONG)

fun Fragment.snackbar(@StringRes textId: Int): Snackbar = snackbar(getString(textId))
