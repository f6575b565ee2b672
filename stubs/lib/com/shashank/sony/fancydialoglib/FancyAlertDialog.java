// Stand-in for fancydialoglib (not served by the registry): only the members this app calls.
package com.shashank.sony.fancydialoglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

public class FancyAlertDialog {

    /** Collects the texts, colours and listeners, and build() shows them in an AlertDialog. */
    public static class Builder {
        private final Activity activity;
        private String title, message, positiveBtnText, negativeBtnText;
        private int positiveBtnColor = Color.GRAY, negativeBtnColor = Color.GRAY, backgroundColor = Color.DKGRAY, icon;
        private Icon visibility;
        private Animation animation;
        private boolean cancel = true;
        private FancyAlertDialogListener positiveListener, negativeListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) { this.title = title; return this; }

        public Builder setMessage(String message) { this.message = message; return this; }

        public Builder setPositiveBtnText(String text) { this.positiveBtnText = text; return this; }

        public Builder setNegativeBtnText(String text) { this.negativeBtnText = text; return this; }

        public Builder setPositiveBtnBackground(int color) { this.positiveBtnColor = color; return this; }

        public Builder setNegativeBtnBackground(int color) { this.negativeBtnColor = color; return this; }

        public Builder setBackgroundColor(int color) { this.backgroundColor = color; return this; }

        public Builder setAnimation(Animation animation) { this.animation = animation; return this; }

        public Builder isCancellable(boolean cancel) { this.cancel = cancel; return this; }

        public Builder setIcon(int icon, Icon visibility) { this.icon = icon; this.visibility = visibility; return this; }

        public Builder OnPositiveClicked(FancyAlertDialogListener listener) { this.positiveListener = listener; return this; }

        public Builder OnNegativeClicked(FancyAlertDialogListener listener) { this.negativeListener = listener; return this; }

        /**
         * This stub builds a platform AlertDialog with a coloured title band, unlike the library,
         * which shows a dialog with its own layout. Animation.POP here only selects the platform's
         * standard dialog window animation, and build() shows the dialog before returning it.
         */
        public AlertDialog build() {
            // The title sits on a band of the background colour, with the icon at its start.
            TextView header = new TextView(activity);
            header.setText(title);
            header.setTextSize(20);
            header.setTextColor(textOn(backgroundColor));
            header.setBackgroundColor(backgroundColor);
            header.setPadding(40, 32, 40, 32);
            header.setCompoundDrawablePadding(24);
            if (visibility == Icon.Visible) header.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setCustomTitle(header)
                    .setMessage(message)
                    .setCancelable(cancel)
                    .setPositiveButton(positiveBtnText, (d, which) -> { if (positiveListener != null) positiveListener.OnClick(); })
                    .setNegativeButton(negativeBtnText, (d, which) -> { if (negativeListener != null) negativeListener.OnClick(); })
                    .create();
            if (animation == Animation.POP) dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
            dialog.show();
            paint(dialog.getButton(AlertDialog.BUTTON_POSITIVE), positiveBtnColor);
            paint(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), negativeBtnColor);
            return dialog;
        }

        private static void paint(Button button, int color) {
            button.setBackgroundColor(color);
            button.setTextColor(textOn(color));
        }

        /** Black text on light colours, white on dark ones. */
        private static int textOn(int color) {
            return Color.luminance(color) > 0.18f ? Color.BLACK : Color.WHITE;
        }
    }
}
