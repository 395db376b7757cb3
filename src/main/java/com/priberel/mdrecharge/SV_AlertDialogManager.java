/*
 * Shows a modal alert with the given title and message and a single OK button; its null listener
 * only closes the dialog, and each call builds a new one.
 */
package com.priberel.mdrecharge;

import android.app.AlertDialog;
import android.content.Context;

public class SV_AlertDialogManager {

    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
