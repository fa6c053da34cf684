/*
 * Starts the XMPP notification service whenever a server of an XMPP connection is written. Only
 * the apply pass acts. It derives the connection path from the written server path and gathers the
 * connection's login, domain, resource and keep-alive along with the server's address and port.
 * These go to XMPPNotificationService.start in one UserCredentials, and any failure is logged and
 * returned as INTERNAL_ERROR.
 */
package com.cydalor.torrofen.android.hooks;

import android.content.Context;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.cnr.XMPPNotificationService;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.SDK;
import com.cydalor.torrofen.android.utils.UserCredentials;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.WriteHook;
import com.cydalor.torrofen.datamodel.WriteHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;

/**
 * Write hook on Device.XMPP.Connection.{i}.Server.{i}. The apply pass reads the login of the
 * connection and the address of the server from the datamodel and starts XMPPNotificationService
 * with them. The checking pass refuses nothing.
 */
class XMPPConnectionServerHook implements WriteHook {
    /**
     * This is a pattern with {i} placeholders, returned by name() as the path the hook answers
     * for.
     */
    private final String object = "Device.XMPP.Connection.{i}.Server.{i}";
    private final String tag;

    XMPPConnectionServerHook(String tag) {
        this.tag = tag;
    }

    @Override
    public HookResponse hook(WriteHookRequest request) {
        Utils.printHookInfo(tag, getClass().getSimpleName(), request);
        String description = null;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;

        // During the checking pass nothing is read or started, so the result stays SUCCESS with no
        // description.
        if (!request.getStillChecking()) {
            // e.g. "Device.XMPP.Connection.1.Server.1": the connection is "Device.XMPP.Connection.1."
            String server = request.getPath();
            String connection = server.substring(0, server.lastIndexOf("Server."));

            try {
                Context context = SDK.getContext(request.getContext());
                String username = Datamodel.<String>get(connection + "Username");
                String password = Datamodel.<String>get(connection + "Password");
                String domain = Datamodel.<String>get(connection + "Domain");
                String resource = Datamodel.<String>get(connection + "Resource");
                // Seconds in the datamodel, milliseconds in the credentials
                int keepAlive = Datamodel.<Integer>get(connection + "KeepAliveInterval");
                // The written server path has no trailing dot, so one is added before the
                // parameter name, unlike connection, which already ends in a dot.
                String host = Datamodel.<String>get(server + ".ServerAddress");
                int port = Datamodel.<Integer>get(server + ".Port");

                // keepAlive * 1000L is computed in long arithmetic, so 30 seconds gives 30000 ms
                // and a large interval cannot overflow int.
                UserCredentials credentials = new UserCredentials(domain, resource, host, port,
                        username, password, keepAlive * 1000L);
                XMPPNotificationService.start(context, tag, credentials);
            } catch (Exception e) {
                description = e.toString();
                Log.e(tag, getClass().getSimpleName(), e);
                resultCode = CWMPResultCode.INTERNAL_ERROR;
            }
        }

        return new HookResponse.Builder()
                .withResultCode(resultCode)
                .withDescription(description)
                .build();
    }

    @Override
    public void cleanup() {
    }

    @Override
    public String name() {
        return object;
    }
}
