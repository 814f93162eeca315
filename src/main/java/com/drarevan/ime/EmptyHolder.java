/*
 * Declares an empty final class with no members of its own.
 */
package com.drarevan.ime;

public final class EmptyHolder {
}
