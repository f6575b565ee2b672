// Stand-in for fancydialoglib (not served by the registry): only the members this app calls.
package com.shashank.sony.fancydialoglib;

/** Called when one of the dialog's buttons is tapped. */
public interface FancyAlertDialogListener {
    void OnClick();
}
