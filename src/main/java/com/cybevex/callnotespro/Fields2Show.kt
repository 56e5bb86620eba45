/*
 * Displays the fields_activity layout and adds no behaviour of its own beyond inflating it.
 */
package com.cybevex.callnotespro

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

class Fields2Show : FragmentActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fields_activity)
    }
}
