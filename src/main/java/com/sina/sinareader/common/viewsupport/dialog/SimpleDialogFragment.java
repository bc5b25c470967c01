/*
 * The builder collects title, message, button flags, request code and the touch-outside flag into
 * an arguments Bundle, then show() attaches a new fragment carrying it. onCreateDialog reads only
 * that Bundle, so a fragment recreated after rotation rebuilds the same AlertDialog. The positive
 * click looks up the current activity at click time, so after recreation the new activity is the
 * one told.
 */
package com.sina.sinareader.common.viewsupport.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * A title, a message and up to two buttons, kept across rotation as a support DialogFragment.
 * The positive button tells the host activity, when it is a DialogClickListener, with the
 * builder's request code.
 */
public class SimpleDialogFragment extends DialogFragment {

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The keys read here must match those the builder writes; an unset title or message reads
        // as null.
        builder.setTitle(args.getString("title"));
        builder.setMessage(args.getString("message"));
        // getBoolean defaults to false, so each button appears only when the builder asked for it.
        if (args.getBoolean("positive")) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A host that does not implement DialogClickListener gets no callback, and the
                    // button still closes the dialog; an unset request code reads as 0.
                    if (getActivity() instanceof DialogClickListener) {
                        ((DialogClickListener) getActivity()).onDialogClick(getArguments().getInt("request_code"));
                    }
                }
            });
        }
        if (args.getBoolean("negative")) {
            // With a null listener, pressing it only dismisses the dialog.
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        Dialog dialog = builder.create();
        // Touch-outside closing stays on unless setNotCancelableOnTouchOutside stored false.
        dialog.setCanceledOnTouchOutside(args.getBoolean("cancelable_on_touch_outside", true));
        return dialog;
    }

    public static class SimpleDialogBuilder {
        private FragmentManager fragmentManager;
        private Bundle args = new Bundle();
        /**
         * Kept outside the Bundle because show() applies it to the fragment itself.
         */
        private boolean cancelable = true;
        private String tag;

        SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public SimpleDialogBuilder setTitle(String title) {
            args.putString("title", title);
            return this;
        }

        public SimpleDialogBuilder setMessage(String message) {
            args.putString("message", message);
            return this;
        }

        public SimpleDialogBuilder showPositiveButton() {
            args.putBoolean("positive", true);
            return this;
        }

        public SimpleDialogBuilder showNegativeButton() {
            args.putBoolean("negative", true);
            return this;
        }

        /** The back key does not close the dialog. */
        public SimpleDialogBuilder setNotCancelable() {
            cancelable = false;
            return this;
        }

        public SimpleDialogBuilder setNotCancelableOnTouchOutside() {
            args.putBoolean("cancelable_on_touch_outside", false);
            return this;
        }

        /** Handed to DialogClickListener.onDialogClick when the positive button is pressed. */
        public SimpleDialogBuilder setRequestCode(int requestCode) {
            args.putInt("request_code", requestCode);
            return this;
        }

        public SimpleDialogBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public SimpleDialogFragment show() {
            SimpleDialogFragment fragment = new SimpleDialogFragment();
            fragment.setArguments(args);
            // Applied to the fragment, which passes it to its dialog, so the back key is blocked
            // while it is false.
            fragment.setCancelable(cancelable);
            // Adds the fragment through the FragmentManager; the dialog itself is created later in
            // onCreateDialog.
            fragment.show(fragmentManager, tag);
            return fragment;
        }
    }
}
