/*
 * Request passed to a WriteHook; only this package constructs it.
 */
package com.cydalor.torrofen.datamodel;

public class WriteHookRequest extends HookRequest {
    WriteHookRequest(HookInfo info, Object context) {
        super(info, context);
    }
}
