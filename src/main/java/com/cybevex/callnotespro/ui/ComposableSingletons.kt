package com.cybevex.callnotespro.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cybevex.callnotespro.R

/**
 * Shared composable lambdas for the add and cancel buttons and the e-mail text and icon.
 */
object ComposableSingletons {

    /**
     * Lambda function for the add button content
     */
    private val addButtonLambda: @Composable (RowScope) -> Unit = { scope ->
        AddButtonComposable.addButtonContent(scope)
    }

    /**
     * Content for the add button
     */
    object AddButtonComposable {
        /**
         * Takes RowScope to match Button's content slot; the scope is not used. getAddButtonLambda
         * returns this one stored lambda on every call.
         */
        @Composable
        fun addButtonContent(scope: RowScope) {
            Text(
                text = stringResource(R.string.add_button),
            )
        }
    }

    /**
     * Get the lambda for the add button
     * @return Lambda for the add button
     */
    fun getAddButtonLambda(): @Composable (RowScope) -> Unit = addButtonLambda

    /**
     * Lambda function for the cancel button content
     */
    private val cancelButtonLambda: @Composable (RowScope) -> Unit = { scope ->
        CancelButtonComposable.cancelButtonContent(scope)
    }

    /**
     * Content for the cancel button
     */
    object CancelButtonComposable {
        /**
         * Same shape as the add button content; the scope is not used. getCancelButtonLambda
         * returns one stored lambda on every call.
         */
        @Composable
        fun cancelButtonContent(scope: RowScope) {
            Text(
                text = stringResource(R.string.dialog_btn_cancel)
            )
        }
    }

    /**
     * Get the lambda for the cancel button
     * @return Lambda for the cancel button
     */
    fun getCancelButtonLambda(): @Composable (RowScope) -> Unit = cancelButtonLambda

    /**
     * Lambda function for the email text
     */
    private val emailTextLambda: @Composable () -> Unit = {
        EmailTextComposable.emailTextContent()
    }

    /**
     * Content for the email text
     */
    object EmailTextComposable {
        /**
         * Takes no scope, unlike the button contents. getEmailTextLambda returns one stored lambda
         * on every call.
         */
        @Composable
        fun emailTextContent() {
            Text(
                text = stringResource(R.string.text_email)
            )
        }
    }

    /**
     * Get the lambda for the email text
     * @return Lambda for the email text
     */
    fun getEmailTextLambda(): @Composable () -> Unit = emailTextLambda

    /**
     * Lambda function for the email icon
     */
    private val emailIconLambda: @Composable () -> Unit = {
        EmailIconComposable.emailIconContent()
    }

    /**
     * Content for the email icon
     */
    object EmailIconComposable {
        /**
         * getEmailIconLambda returns one stored lambda on every call.
         */
        @Composable
        fun emailIconContent() {
            // "emailIcon" is the content description given to accessibility services. It is a
            // fixed literal, not a string resource like the other texts.
            Icon(Icons.Default.Email, "emailIcon")
        }
    }

    /**
     * Get the lambda for the email icon
     * @return Lambda for the email icon
     */
    fun getEmailIconLambda(): @Composable () -> Unit = emailIconLambda
}
