// Stand-in for fancydialoglib (not served by the registry): only the members this app calls.
package com.shashank.sony.fancydialoglib;

/** Whether the dialog shows its icon. */
public enum Icon {
    Visible
}
