/*
 * Request passed to a ReadHook; only this package constructs it.
 */
package com.cydalor.torrofen.datamodel;

public class ReadHookRequest extends HookRequest {
    ReadHookRequest(HookInfo info, Object context) {
        super(info, context);
    }
}
