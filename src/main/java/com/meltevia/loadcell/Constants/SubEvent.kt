/*
 * Closed set of sub-event states covering process progress and door position.
 */
package com.meltevia.loadcell.Constants

enum class SubEvent {
    INITIATED,
    COMPLETED,
    LOADING,
    DOOR_OPEN,
    DOOR_CLOSED
}
