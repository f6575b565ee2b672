// Stand-in for the travijuu NumberPicker library (not served by the registry): only the members this app calls.
package com.travijuu.numberpicker.library.Enums;

/** Which button changed the value. */
public enum ActionEnum {
    INCREMENT, DECREMENT
}
