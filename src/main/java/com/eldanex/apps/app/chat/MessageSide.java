/*
 * Two-value enum that marks whether a message sits on the left or the right.
 */
package com.eldanex.apps.app.chat;

enum MessageSide {
    LEFT, RIGHT
}
