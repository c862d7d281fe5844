/*
 * Package-private final class with no members.
 */
package com.eldanex.core.impl;

final class EmptyMarker {
    
}
