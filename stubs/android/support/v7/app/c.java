/*
 * Stand-in for the support library's AlertDialog (shrunk to c) and its builder (c.a), with the
 * members this app calls, handing on to the framework's AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public a a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public a a(View view) {
            builder.setView(view);
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public AlertDialog c() {
            return builder.create();
        }
    }
}
