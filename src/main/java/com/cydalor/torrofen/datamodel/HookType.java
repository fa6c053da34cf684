/*
 * The two kinds of datamodel hook: reading and writing.
 */
package com.cydalor.torrofen.datamodel;

public enum HookType {
    READ,
    WRITE
}
