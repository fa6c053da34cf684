/*
 * The desktop operating systems this package tells apart.
 */
package com.cydalor.torrofen.os;

public enum OSKind {
    WINDOWS,
    MAC_OS
}
