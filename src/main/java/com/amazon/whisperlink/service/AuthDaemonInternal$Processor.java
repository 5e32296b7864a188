package com.amazon.whisperlink.service;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;

/**
 * Server side dispatcher: reads one request, calls the handler by method name, and writes a reply
 * with the same sequence number.
 */
public class AuthDaemonInternal$Processor<I extends AuthDaemonInternal$Iface> implements TProcessor {
    private AuthDaemonInternal$Iface iface_;

    public AuthDaemonInternal$Processor(AuthDaemonInternal$Iface iface) {
        this.iface_ = iface;
    }

    public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
        // Reads the message header itself when none was read by the caller.
        return process(iprot, oprot, null);
    }

    public boolean process(TProtocol iprot, TProtocol oprot, TMessage curMsg) throws TException {
        boolean z = true;
        // A caller that already read the header to route the request passes it in so it is not
        // read twice.
        if (curMsg == null) {
            curMsg = iprot.readMessageBegin();
        }
        int seqid = curMsg.seqid;
        try {
            if (curMsg.name.equals("getToken")) {
                AuthDaemonInternal$getToken_args args = new AuthDaemonInternal$getToken_args();
                args.read(iprot);
                iprot.readMessageEnd();
                AuthDaemonInternal$getToken_result result = new AuthDaemonInternal$getToken_result();
                // Exceptions thrown by the handler other than protocol errors are not caught here
                // and leave no reply written.
                result.success = this.iface_.getToken(args.serviceDescription, args.authenticator, args.useManualApproval);
                // Type 2 marks a normal reply; echoing seqid lets the client match it to its
                // request.
                oprot.writeMessageBegin(new TMessage("getToken", (byte) 2, seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (curMsg.name.equals("getTokenForInternalRoute")) {
                AuthDaemonInternal$getTokenForInternalRoute_args args2 = new AuthDaemonInternal$getTokenForInternalRoute_args();
                args2.read(iprot);
                iprot.readMessageEnd();
                AuthDaemonInternal$getTokenForInternalRoute_result result2 = new AuthDaemonInternal$getTokenForInternalRoute_result();
                result2.success = this.iface_.getTokenForInternalRoute(args2.serviceDescription);
                oprot.writeMessageBegin(new TMessage("getTokenForInternalRoute", (byte) 2, seqid));
                result2.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (curMsg.name.equals("checkToken")) {
                AuthDaemonInternal$checkToken_args args3 = new AuthDaemonInternal$checkToken_args();
                args3.read(iprot);
                iprot.readMessageEnd();
                AuthDaemonInternal$checkToken_result result3 = new AuthDaemonInternal$checkToken_result();
                result3.success = this.iface_.checkToken(args3.token, args3.sid, args3.otherDevice, args3.serviceVersion);
                oprot.writeMessageBegin(new TMessage("checkToken", (byte) 2, seqid));
                result3.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (curMsg.name.equals("revokeToken")) {
                AuthDaemonInternal$revokeToken_args args4 = new AuthDaemonInternal$revokeToken_args();
                args4.read(iprot);
                iprot.readMessageEnd();
                AuthDaemonInternal$revokeToken_result result4 = new AuthDaemonInternal$revokeToken_result();
                result4.success = this.iface_.revokeToken(args4.otherDevice);
                // Must be set, or the client reads the reply as having no result even when the
                // answer is false.
                result4.__isset_vector[0] = true;
                oprot.writeMessageBegin(new TMessage("revokeToken", (byte) 2, seqid));
                result4.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (curMsg.name.equals("getCurrentAuths")) {
                new AuthDaemonInternal$getCurrentAuths_args().read(iprot);
                iprot.readMessageEnd();
                AuthDaemonInternal$getCurrentAuths_result result5 = new AuthDaemonInternal$getCurrentAuths_result();
                result5.success = this.iface_.getCurrentAuths();
                oprot.writeMessageBegin(new TMessage("getCurrentAuths", (byte) 2, seqid));
                result5.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else {
                // Unknown method: the argument struct (type 12) is skipped so the stream stays in
                // step before the error reply is sent.
                TProtocolUtil.skip(iprot, (byte) 12);
                iprot.readMessageEnd();
                TApplicationException x = new TApplicationException(1, "Invalid method name: '" + curMsg.name + "'");
                oprot.writeMessageBegin(new TMessage(curMsg.name, (byte) 3, curMsg.seqid));
                x.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            }
        } catch (TProtocolException e) {
            // Malformed arguments produce an exception reply with code 7, and the method returns
            // false.
            iprot.readMessageEnd();
            TApplicationException x2 = new TApplicationException(7, e.getMessage());
            oprot.writeMessageBegin(new TMessage(curMsg.name, (byte) 3, seqid));
            x2.write(oprot);
            oprot.writeMessageEnd();
            oprot.getTransport().flush();
            z = false;
        }
        return z;
    }
}
