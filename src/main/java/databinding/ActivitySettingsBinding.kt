/*
 * Inflates the settings layout and hands its root, the inner settings layout and the toolbar to
 * the private constructor, so callers can only go through inflate.
 */
package databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.cybevex.callnotespro.R

/**
 * View binding of layout/activity_settings.
 */
class ActivitySettingsBinding private constructor(
    val root: LinearLayout,
    val settingsLayout: LinearLayout,
    val toolbar: Toolbar
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySettingsBinding {
            val root = inflater.inflate(R.layout.activity_settings, null, false) as LinearLayout
            // The children are looked up before the object exists and passed in as constructor
            // values.
            return ActivitySettingsBinding(root, root.findViewById(R.id.settingsLayout), root.findViewById(R.id.toolbar))
        }
    }
}
