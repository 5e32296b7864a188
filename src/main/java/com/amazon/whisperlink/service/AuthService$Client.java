package com.amazon.whisperlink.service;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;

public class AuthService$Client implements AuthService$Iface, TServiceClient {
    protected TProtocol iprot_;
    protected TProtocol oprot_;
    /**
     * Incremented before each call; a reply with a different seqid is rejected as out of sequence.
     */
    protected int seqid_;

    public AuthService$Client(TProtocol iprot, TProtocol oprot) {
        this.iprot_ = iprot;
        this.oprot_ = oprot;
    }

    public TProtocol getInputProtocol() {
        return this.iprot_;
    }

    public TProtocol getOutputProtocol() {
        return this.oprot_;
    }

    public AuthResult authorize(Device from, Description to) {
        try {
            this.oprot_.writeMessageBegin(new TMessage("authorize", (byte) 1, ++this.seqid_));
            new AuthService$authorize_args(from, to).write(this.oprot_);
            this.oprot_.writeMessageEnd();
            this.oprot_.getTransport().flush();
            TMessage msg = this.iprot_.readMessageBegin();
            // Message type 3 is an exception reply; it is read fully before being thrown so the
            // stream stays aligned.
            if (msg.type == (byte) 3) {
                TApplicationException x = TApplicationException.read(this.iprot_);
                this.iprot_.readMessageEnd();
                throw x;
            } else if (msg.seqid != this.seqid_) {
                throw new TApplicationException(4, "authorize failed: out of sequence response");
            } else {
                AuthService$authorize_result result = new AuthService$authorize_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                // A reply with no success field means the server sent no result, reported as error
                // code 5.
                if (result.success != null) {
                    return result.success;
                }
                throw new TApplicationException(5, "authorize failed: unknown result");
            }
        } catch (Throwable th) {
            // Rethrows unchanged so protocol and transport errors reach the caller without being
            // declared.
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
