/*
 * An image button that only forwards its constructors to AppCompatImageButton, with the platform
 * image button style as the default.
 */
package com.cybevex.callnotespro.bubble

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageButton

class BubbleButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.imageButtonStyle) : AppCompatImageButton(context, attrs, defStyleAttr)
