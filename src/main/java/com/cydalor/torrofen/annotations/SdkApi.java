/*
 * Declares a marker annotation with no members, default class-file retention and no target
 * restriction.
 */
package com.cydalor.torrofen.annotations;

public @interface SdkApi {
}
