package com.belravan.client.sdk.internal.modules.chat;

import com.belravan.client.sdk.util.Logger;

import java.io.Reader;
import java.io.Writer;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.AbstractDebugger;

/**
 * Smack debugger that writes the XMPP traffic (sent and received XML, connection events) to the
 * SDK log. Smack creates it through ReflectionDebuggerFactory when debugging is on.
 */
public class XMPPChatDebugger extends AbstractDebugger {
    private final Logger mLogger = new Logger(this);

    public XMPPChatDebugger(XMPPConnection connection, Writer writer, Reader reader) {
        super(connection, writer, reader);
    }

    @Override
    protected void log(String logMessage) {
        mLogger.d(logMessage);
    }
}
