// Stand-in for the travijuu NumberPicker library (not served by the registry): only the members this app calls.
package com.travijuu.numberpicker.library.Interface;

import com.travijuu.numberpicker.library.Enums.ActionEnum;

/** Told the new value each time + or − changes the picker. */
public interface ValueChangedListener {
    void valueChanged(int value, ActionEnum action);
}
