/*
 * AudioService sets FOCUSED after a granted request, and AudioFocusHelper sets NO_FOCUS on a loss.
 */
package com.alnolor.oussamaanchidsalmane;

/** Whether AudioService holds the audio focus. */
enum FocusState {
    FOCUSED, NO_FOCUS
}
