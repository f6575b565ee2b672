// Stand-in for fancydialoglib (not served by the registry): only the members this app calls.
package com.shashank.sony.fancydialoglib;

/** How the dialog appears. */
public enum Animation {
    POP
}
