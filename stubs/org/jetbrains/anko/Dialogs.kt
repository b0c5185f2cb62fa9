// Stand-in for Anko, which no registry here serves: the called dialogs, on the framework's.
package org.jetbrains.anko

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface

class AlertBuilder(context: Context) : AlertDialog.Builder(context) {
    fun positiveButton(text: Int, onClicked: (DialogInterface) -> Unit) = setPositiveButton(text) { d, _ -> onClicked(d) }

    fun negativeButton(text: Int, onClicked: (DialogInterface) -> Unit) = setNegativeButton(text) { d, _ -> onClicked(d) }
}

fun Context.alert(message: CharSequence, init: AlertBuilder.() -> Unit) = AlertBuilder(this).apply { setMessage(message); init() }

/**
 * Builds but does not show the dialog, unlike Anko, which calls show().
 */
fun Context.indeterminateProgressDialog(message: CharSequence, title: CharSequence) =
    ProgressDialog(this).apply { setMessage(message); setTitle(title); isIndeterminate = true }
