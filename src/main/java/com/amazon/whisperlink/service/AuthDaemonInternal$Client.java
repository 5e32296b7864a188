package com.amazon.whisperlink.service;

import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;

/**
 * Blocking client: each call writes a request, flushes, then reads the reply on the same pair of
 * protocols. Not safe for concurrent calls, since seqid_ and the protocols are shared.
 */
public class AuthDaemonInternal$Client implements AuthDaemonInternal$Iface, TServiceClient {
    protected TProtocol iprot_;
    protected TProtocol oprot_;
    /**
     * Incremented before every request; a reply must echo the current value or the call fails as
     * out of sequence.
     */
    protected int seqid_;

    public AuthDaemonInternal$Client(TProtocol iprot, TProtocol oprot) {
        this.iprot_ = iprot;
        this.oprot_ = oprot;
    }

    public TProtocol getInputProtocol() {
        return this.iprot_;
    }

    public TProtocol getOutputProtocol() {
        return this.oprot_;
    }

    public AuthToken getToken(Description serviceDescription, Device authenticator, boolean useManualApproval) {
        try {
            // Message type 1 is a call; the sequence number is bumped first so the reply check
            // below compares against this request.
            this.oprot_.writeMessageBegin(new TMessage("getToken", (byte) 1, ++this.seqid_));
            new AuthDaemonInternal$getToken_args(serviceDescription, authenticator, useManualApproval).write(this.oprot_);
            this.oprot_.writeMessageEnd();
            // Flush is required before reading, or the request may sit in the buffer and the read
            // would block.
            this.oprot_.getTransport().flush();
            TMessage msg = this.iprot_.readMessageBegin();
            // Type 3 is an exception reply; it is read fully and ended before throwing so the
            // input stream stays aligned for the next call.
            if (msg.type == (byte) 3) {
                TApplicationException x = TApplicationException.read(this.iprot_);
                this.iprot_.readMessageEnd();
                throw x;
            } else if (msg.seqid != this.seqid_) {
                throw new TApplicationException(4, "getToken failed: out of sequence response");
            } else {
                AuthDaemonInternal$getToken_result result = new AuthDaemonInternal$getToken_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                // A null success means the server sent no value, reported as an unknown result.
                if (result.success != null) {
                    return result.success;
                }
                throw new TApplicationException(5, "getToken failed: unknown result");
            }
        } catch (Throwable undeclared) {
            // Passes any failure on unchanged, including checked exceptions the method does not
            // declare.
            throw rethrow$(undeclared);
        }
    }

    public AuthToken getTokenForInternalRoute(Description serviceDescription) {
        try {
            this.oprot_.writeMessageBegin(new TMessage("getTokenForInternalRoute", (byte) 1, ++this.seqid_));
            new AuthDaemonInternal$getTokenForInternalRoute_args(serviceDescription).write(this.oprot_);
            this.oprot_.writeMessageEnd();
            this.oprot_.getTransport().flush();
            TMessage msg = this.iprot_.readMessageBegin();
            if (msg.type == (byte) 3) {
                TApplicationException x = TApplicationException.read(this.iprot_);
                this.iprot_.readMessageEnd();
                throw x;
            } else if (msg.seqid != this.seqid_) {
                throw new TApplicationException(4, "getTokenForInternalRoute failed: out of sequence response");
            } else {
                AuthDaemonInternal$getTokenForInternalRoute_result result = new AuthDaemonInternal$getTokenForInternalRoute_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.success != null) {
                    return result.success;
                }
                throw new TApplicationException(5, "getTokenForInternalRoute failed: unknown result");
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    public AuthResult checkToken(AuthToken token, String sid, String otherDevice, int serviceVersion) {
        try {
            this.oprot_.writeMessageBegin(new TMessage("checkToken", (byte) 1, ++this.seqid_));
            new AuthDaemonInternal$checkToken_args(token, sid, otherDevice, serviceVersion).write(this.oprot_);
            this.oprot_.writeMessageEnd();
            this.oprot_.getTransport().flush();
            TMessage msg = this.iprot_.readMessageBegin();
            if (msg.type == (byte) 3) {
                TApplicationException x = TApplicationException.read(this.iprot_);
                this.iprot_.readMessageEnd();
                throw x;
            } else if (msg.seqid != this.seqid_) {
                throw new TApplicationException(4, "checkToken failed: out of sequence response");
            } else {
                AuthDaemonInternal$checkToken_result result = new AuthDaemonInternal$checkToken_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.success != null) {
                    return result.success;
                }
                throw new TApplicationException(5, "checkToken failed: unknown result");
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    public boolean revokeToken(String otherDevice) {
        try {
            this.oprot_.writeMessageBegin(new TMessage("revokeToken", (byte) 1, ++this.seqid_));
            new AuthDaemonInternal$revokeToken_args(otherDevice).write(this.oprot_);
            this.oprot_.writeMessageEnd();
            this.oprot_.getTransport().flush();
            TMessage msg = this.iprot_.readMessageBegin();
            if (msg.type == (byte) 3) {
                TApplicationException x = TApplicationException.read(this.iprot_);
                this.iprot_.readMessageEnd();
                throw x;
            } else if (msg.seqid != this.seqid_) {
                throw new TApplicationException(4, "revokeToken failed: out of sequence response");
            } else {
                AuthDaemonInternal$revokeToken_result result = new AuthDaemonInternal$revokeToken_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                // The result is a primitive boolean that is never null, so the set flag is what
                // shows whether the server actually sent a value; false is a valid answer.
                if (result.__isset_vector[0]) {
                    return result.success;
                }
                throw new TApplicationException(5, "revokeToken failed: unknown result");
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    public Map<String, Integer> getCurrentAuths() {
        try {
            this.oprot_.writeMessageBegin(new TMessage("getCurrentAuths", (byte) 1, ++this.seqid_));
            new AuthDaemonInternal$getCurrentAuths_args().write(this.oprot_);
            this.oprot_.writeMessageEnd();
            this.oprot_.getTransport().flush();
            TMessage msg = this.iprot_.readMessageBegin();
            if (msg.type == (byte) 3) {
                TApplicationException x = TApplicationException.read(this.iprot_);
                this.iprot_.readMessageEnd();
                throw x;
            } else if (msg.seqid != this.seqid_) {
                throw new TApplicationException(4, "getCurrentAuths failed: out of sequence response");
            } else {
                AuthDaemonInternal$getCurrentAuths_result result = new AuthDaemonInternal$getCurrentAuths_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                // An empty map still counts as a result; only a missing field is an error.
                if (result.success != null) {
                    return result.success;
                }
                throw new TApplicationException(5, "getCurrentAuths failed: unknown result");
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    // Rethrows any throwable without declaring it, so checked exceptions pass through unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
