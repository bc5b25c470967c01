/*
 * The int is the request code set on the builder, which tells several dialogs apart.
 */
package com.sina.sinareader.common.viewsupport.dialog;

/**
 * Implemented by the activity that shows a SimpleDialogFragment: told when the positive button
 * is pressed.
 */
public interface DialogClickListener {
    void onDialogClick(int requestCode);
}
