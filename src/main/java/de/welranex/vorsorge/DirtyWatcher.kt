/*
 * After every text change, repaints the unsaved-changes indicator by passing the icon, the title
 * reference, the existing entry and the three other fields to MainActivity.paintDirty. The title
 * comes as a shared reference, so paintDirty sees whichever field it holds at that moment.
 */
package de.welranex.vorsorge

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import kotlin.jvm.internal.Ref

// Aktualisiert nach jeder Texteingabe die Anzeige für ungespeicherte Änderungen.
class DirtyWatcher(
    private val dirtyIcon: ImageView,
    private val title: Ref.ObjectRef<EditText?>,
    private val existing: Entry?,
    private val where: EditText,
    private val reference: EditText,
    private val note: EditText,
) : TextWatcher {
    /**
     * Only the finished edit matters, so the before and during hooks stay empty.
     */
    override fun beforeTextChanged(
        charSequence: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) {}
    override fun onTextChanged(
        charSequence: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) {}
    override fun afterTextChanged(editable: Editable?) {
        MainActivity.paintDirty(
            dirtyIcon,
            title,
            existing,
            where,
            reference,
            note,
        )
    }
}
