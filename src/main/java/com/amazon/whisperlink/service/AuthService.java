package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/**
 * Holder type only; the nested client, processor and argument types below carry the service.
 */
public class AuthService {
    public interface Iface {
        /**
         * Returns the authorization outcome for a device requesting access to the described service.
         */
        AuthResult authorize(Device device, Description description);
    }

    public static class Client implements Iface, TServiceClient {
        protected TProtocol iprot_;
        protected TProtocol oprot_;
        /**
         * Incremented before each call; a reply with a different seqid is rejected as out of sequence.
         */
        protected int seqid_;

        public Client(TProtocol iprot, TProtocol oprot) {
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
                new authorize_args(from, to).write(this.oprot_);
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
                    authorize_result result = new authorize_result();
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

        public static class Factory implements TServiceClientFactory<Client> {
            public Client getClient(TProtocol prot) {
                // The single protocol is used for both reading and writing.
                return new Client(prot, prot);
            }

            public Client getClient(TProtocol iprot, TProtocol oprot) {
                return new Client(iprot, oprot);
            }
        }
    }

    /**
     * Server-side dispatcher: decodes a call, invokes iface_, and writes the reply with the caller's
     * seqid.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        private Iface iface_;

        public Processor(Iface iface) {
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
                    authorize_args args = new authorize_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    authorize_result result = new authorize_result();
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

    /**
     * Wire form of the authorize call's arguments: field 1 is the device, field 2 the description.
     */
    public static final class authorize_args implements Serializable {
        private static final TField FROM_FIELD_DESC = new TField("from", (byte) 12, (short) 1);
        private static final TField TO_FIELD_DESC = new TField("to", (byte) 12, (short) 2);
        public Device from;
        public Description to;

        public authorize_args(Device from, Description to) {
            this.from = from;
            this.to = to;
        }

        public authorize_args() {
        }

        public final void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                switch (field.id) {
                    case (short) 1:
                        // Only a struct-typed field 1 is decoded; anything else is skipped and from
                        // stays null.
                        if (field.type == (byte) 12) {
                            this.from = new Device();
                            this.from.read(iprot);
                            break;
                        }
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    case (short) 2:
                        if (field.type == (byte) 12) {
                            this.to = new Description();
                            this.to.read(iprot);
                            break;
                        }
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        public final void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("authorize_args"));
            // Null arguments are left off the wire, so the server reads them back as null.
            if (this.from != null) {
                oprot.writeFieldBegin(FROM_FIELD_DESC);
                this.from.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.to != null) {
                oprot.writeFieldBegin(TO_FIELD_DESC);
                this.to.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Wire form of the authorize reply; field id 0 holds the returned AuthResult.
     */
    public static final class authorize_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short) 0);
        public AuthResult success;

        public authorize_result(AuthResult success) {
            this.success = success;
        }

        public authorize_result() {
        }

        public final void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                // If no success field arrives, success stays null, which the client reports as an
                // unknown result.
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                switch (field.id) {
                    case (short) 0:
                        if (field.type == (byte) 12) {
                            this.success = new AuthResult();
                            this.success.read(iprot);
                            break;
                        }
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        public final void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("authorize_result"));
            // A null return from the handler is sent as an empty result struct.
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }
}
