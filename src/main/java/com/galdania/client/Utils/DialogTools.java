/*
 * Builds and shows styled alert dialogs for an AppCompatActivity: three error variants with a
 * fixed title and one message variant with a title the caller supplies. Each public method creates
 * the dialog, ties it to the activity's lifecycle through setLifecycleObserver, and only then
 * shows it, and only if the activity is not finishing. The lifecycle hook dismisses a dialog still
 * open when the activity is destroyed. It is removed again once the dialog is dismissed, so a
 * shown dialog neither outlives the activity nor leaves its observer registered.
 */
package com.galdania.client.Utils;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.galdania.client.R;

public class DialogTools {

    /**
     * Single-button error whose positive button only dismisses; cancelable decides whether the
     * user can close it without pressing that button.
     */
    public static void showError(AppCompatActivity context, String msg, boolean cancelable) {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppDialog)
                .setCancelable(cancelable)
                .setTitle("خطا")
                .setMessage(msg)
                .setPositiveButton("باشه", (dialog1, which) -> dialog1.dismiss()).create();
        setLifecycleObserver(dialog, context);
        // When the activity is finishing, the dialog is never shown; the observer added above then
        // stays until ON_DESTROY, where isShowing() is false and it does nothing.
        if (!context.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Two-button variant that passes the listeners straight to the builder; AlertDialog dismisses
     * itself after either button's listener runs, which also triggers the observer removal.
     */
    public static void showError(AppCompatActivity context, String msg,
                                 String positiveText,
                                 DialogInterface.OnClickListener positiveAction,
                                 String negativeText,
                                 DialogInterface.OnClickListener negativeAction,
                                 boolean cancelable) {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppDialog)
                .setCancelable(cancelable)
                .setTitle("خطا")
                .setMessage(msg)
                .setPositiveButton(positiveText, positiveAction)
                .setNegativeButton(negativeText, negativeAction)
                .create();
        setLifecycleObserver(dialog, context);
        if (!context.isFinishing()) {
            dialog.show();
        }
    }

    public static void showError(AppCompatActivity context, String msg, String positiveText, DialogInterface.OnClickListener positiveAction, boolean cancelable) {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppDialog)
                .setCancelable(cancelable)
                .setTitle("خطا")
                .setMessage(msg)
                .setPositiveButton(positiveText, positiveAction).create();
        setLifecycleObserver(dialog, context);
        if (!context.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Same shape as the single-listener error variant, but the caller supplies the title.
     */
    public static void showMessage(AppCompatActivity context, String msg, String title, String positiveText, DialogInterface.OnClickListener positiveAction, boolean cancelable) {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppDialog)
                .setCancelable(cancelable)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(positiveText, positiveAction).create();
        setLifecycleObserver(dialog, context);
        if (!context.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Pairs one addObserver with one removeObserver per dialog. setOnDismissListener replaces any
     * dismiss listener set earlier, so a dialog passed here must not depend on another one.
     */
    private static void setLifecycleObserver(Dialog dialog, LifecycleOwner lifecycleOwner) {
        GenericLifecycleObserver lifecycleObserver = (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                // The guard skips a dialog that was never shown or has already closed.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };
        lifecycleOwner.getLifecycle().addObserver(lifecycleObserver);
        dialog.setOnDismissListener(dialogInterface -> {
            lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);
        });
    }
}
