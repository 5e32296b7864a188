package com.amazon.whisperlink.service;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;

/**
 * Server-side dispatcher: decodes a call, invokes iface_, and writes the reply with the caller's
 * seqid.
 */
public class AuthService$Processor<I extends AuthService$Iface> implements TProcessor {
    private AuthService$Iface iface_;

    public AuthService$Processor(AuthService$Iface iface) {
        this.iface_ = iface;
    }

    public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
        return process(iprot, oprot, null);
    }

    public boolean process(TProtocol iprot, TProtocol oprot, TMessage message) throws TException {
        boolean z = true;
        // A caller that already read the message header passes it in; otherwise it is read here.
        if (message == null) {
            message = iprot.readMessageBegin();
        }
        int seqid = message.seqid;
        try {
            if (message.name.equals("authorize")) {
                AuthService$authorize_args args = new AuthService$authorize_args();
                args.read(iprot);
                iprot.readMessageEnd();
                AuthService$authorize_result result = new AuthService$authorize_result();
                result.success = this.iface_.authorize(args.from, args.to);
                // Type 2 marks a normal reply; the seqid is echoed so the client can match it.
                oprot.writeMessageBegin(new TMessage("authorize", (byte) 2, seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else {
                // Skips the unknown call's argument struct (type 12) so the next message starts at
                // the right place.
                TProtocolUtil.skip(iprot, (byte) 12);
                iprot.readMessageEnd();
                TApplicationException x = new TApplicationException(1, "Invalid method name: '" + message.name + "'");
                oprot.writeMessageBegin(new TMessage(message.name, (byte) 3, message.seqid));
                x.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            }
        } catch (TProtocolException e) {
            // Decode errors are answered with an exception reply (code 7) and process returns
            // false.
            iprot.readMessageEnd();
            TApplicationException x = new TApplicationException(7, e.getMessage());
            oprot.writeMessageBegin(new TMessage(message.name, (byte) 3, seqid));
            x.write(oprot);
            oprot.writeMessageEnd();
            oprot.getTransport().flush();
            z = false;
        }
        return z;
    }
}
