/*
 * Inflates the plan screen's layout and hands the toolbar, number and note fields, contacts
 * button, date and time spinners, recurrence spinner and save button to the private constructor.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import com.cybevex.callnotespro.DateSpinner
import com.cybevex.callnotespro.R
import com.cybevex.callnotespro.TimeSpinner

/** View binding of res/layout/plan.xml. */
class PlanBinding private constructor(
    val root: View,
    val toolbar: Toolbar,
    val etNumber: EditText,
    val btnContacts: Button,
    val etNote: EditText,
    val dateSpinner: DateSpinner,
    val timeSpinner: TimeSpinner,
    val spinnerRecurring: Spinner,
    val btnSave: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): PlanBinding {
            // There is no parent and no attach option: the caller places root, and the XML root's
            // layout_ attributes are not applied at inflation.
            val root = inflater.inflate(R.layout.plan, null, false)
            // Each findViewById takes its view type from the constructor parameter it fills.
            return PlanBinding(
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.etNumber),
                root.findViewById(R.id.btnContacts),
                root.findViewById(R.id.etNote),
                root.findViewById(R.id.dateSpinner),
                root.findViewById(R.id.timeSpinner),
                root.findViewById(R.id.spinnerRecurring),
                root.findViewById(R.id.btnSave)
            )
        }
    }
}
