/*
 * Inflates the new-plan bottom sheet, optionally adds it to a parent, and gathers the phone input,
 * contact picker, number picker, unit spinner and the open and save buttons.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import com.cybevex.callnotespro.InstantAutoComplete
import com.cybevex.callnotespro.NumberButton
import com.cybevex.callnotespro.R

/** View binding of res/layout/bottom_sheet_new_plan.xml. */
class BottomSheetNewPlanBinding private constructor(
    val root: View,
    val phoneInput: InstantAutoComplete,
    val pickContactButton: Button,
    val numberPicker: NumberButton,
    val unitSpinner: Spinner,
    val openButton: Button,
    val saveButton: Button
) {
    companion object {
        /**
         * Lets Java callers write BottomSheetNewPlanBinding.inflate(...) without going through
         * Companion.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BottomSheetNewPlanBinding {
            // Passing parent with attachToRoot false still lets the inflater build layout params
            // for root that suit the parent's type.
            val root = inflater.inflate(R.layout.bottom_sheet_new_plan, parent, false)
            // With attachToParent true but a null parent, the view stays unattached and no error
            // is raised.
            if (attachToParent) parent?.addView(root)
            return BottomSheetNewPlanBinding(
                root,
                root.findViewById(R.id.phoneInput),
                root.findViewById(R.id.pickContactButton),
                root.findViewById(R.id.numberPicker),
                root.findViewById(R.id.unitSpinner),
                root.findViewById(R.id.openButton),
                root.findViewById(R.id.saveButton)
            )
        }
    }
}
