/*
 * Saves an edited entry when invoked as a plain function. The call runs inside MainActivity.safe
 * for the view and hands saveEdit, with all the captured fields and the dirty flag, as the action
 * to the activity's biometric vault mutation authentication.
 */
package de.welranex.vorsorge

import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Callback zum Speichern eines bearbeiteten Eintrags.
class EditSaveAction(
    private val dirty: Boolean,
    private val view: TextView,
    private val activity: MainActivity,
    private val entry: Entry,
    private val category: String,
    private val template: Template?,
    private val title: Ref.ObjectRef<EditText?>,
    private val where: EditText,
    private val reference: EditText,
    private val note: EditText,
) : () -> Unit {
    override fun invoke() {
        MainActivity.safe(view) {
            // Every argument is fixed at construction except the title, which saveEdit reads
            // through its shared reference.
            activity.withBiometricVaultMutationAuthentication(
                action = {
                    activity.saveEdit(
                        dirty,
                        view,
                        entry,
                        category,
                        template,
                        title,
                        where,
                        reference,
                        note,
                    )
                },
            )
        }
    }
}
