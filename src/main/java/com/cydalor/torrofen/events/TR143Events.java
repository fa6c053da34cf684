package com.cydalor.torrofen.events;

import com.cydalor.torrofen.tr143.TR143Diagnostic;

/**
 * Called by the core layer when a TR-143 diagnostic begins and when its results are measured.
 */
public interface TR143Events {
    void onBegin(TR143Diagnostic tr143);

    void onCompleted(TR143Diagnostic tr143);
}
