/*
 * Closed set of app modes, with ordinals following declaration order.
 */
package com.meltevia.loadcell.Constants

enum class AppMode {
    PROD, TEST, DEBUG, DEV
}
