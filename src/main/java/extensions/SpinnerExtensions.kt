/*
 * Wraps the two-method AdapterView listener so callers pass one lambda. Setting it replaces any
 * listener the spinner had.
 */
package extensions

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

/** Calls [listener] with the position of each item selected. */
fun Spinner.onItemSelected(listener: (Int) -> Unit) {
    onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = listener(position)

        // Left empty, so a cleared selection does not call the listener.
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
}
