/*
 * Defines an authorize remote call over Thrift that sends a Device and a Description and returns
 * an AuthResult. Client writes a CALL message holding an authorize_args struct, flushes, then
 * reads the reply into an authorize_result. On the serving side, Processor decodes the same
 * structs, passes the arguments to an Iface implementation and writes back a REPLY. The two sides
 * match a reply to its call by the sequence id, which the client increments for each call and the
 * processor echoes back.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Holder type only; the nested client, processor and argument types below carry the service.
 */
public class AuthService {
    /**
     * The single operation both sides share: Client carries it out over the wire, and Processor
     * hands decoded requests to an implementation of it.
     */
    public interface Iface {
        AuthResult authorize(Device device, Description description);
    }

    public static class Client implements Iface, TServiceClient {
        protected TProtocol iprot_;
        protected TProtocol oprot_;
        /**
         * Id of the most recent call, so the first call sends 1; all calls on one client share it,
         * so calls must not overlap, as each one waits on iprot_ for the reply carrying its own
         * id.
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

        /**
         * Blocks until the reply arrives; the request is flushed before reading so the server
         * receives it. A reply whose seqid differs from the one just sent is rejected with
         * BAD_SEQUENCE_ID, though an exception reply is thrown before that check.
         */
        public AuthResult authorize(Device from, Description to) {
            try {
                // Pre-increments so that the id sent and the id later checked against msg.seqid
                // are the same value.
                this.oprot_.writeMessageBegin(new TMessage("authorize", TMessageType.CALL, ++this.seqid_));
                new authorize_args(from, to).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                // An exception reply is read fully before being thrown so the stream stays aligned.
                if (msg.type == TMessageType.EXCEPTION) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "authorize failed: out of sequence response");
                } else {
                    authorize_result result = new authorize_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    // A reply with no success field means the server sent no result.
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(TApplicationException.MISSING_RESULT, "authorize failed: unknown result");
                }
            } catch (Throwable undeclared) {
                // Every failure, including the TApplicationExceptions thrown above and transport
                // TExceptions, leaves here unchanged, so callers can receive checked exceptions
                // that authorize does not declare.
                throw sneakyThrow(undeclared);
            }
        }

        // Rethrows any throwable, checked ones included, without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        public static class Factory implements TServiceClientFactory<Client> {
            /**
             * Uses one protocol for both directions, reading replies from the same stream it
             * writes calls to.
             */
            public Client getClient(TProtocol prot) {
                return new Client(prot, prot);
            }

            public Client getClient(TProtocol iprot, TProtocol oprot) {
                return new Client(iprot, oprot);
            }
        }
    }

    public static class Processor<I extends Iface> implements TProcessor {
        private Iface iface_;

        public Processor(Iface iface) {
            this.iface_ = iface;
        }

        /**
         * Reads the message header itself before dispatching.
         */
        public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
            return process(iprot, oprot, null);
        }

        /**
         * A caller that has already read the header passes it in; with null it is read here. Only
         * authorize is served; any other name gets an UNKNOWN_METHOD exception reply and still
         * returns true. Exceptions other than TProtocolException, including those thrown by the
         * Iface, pass to the caller with no reply written.
         */
        public boolean process(TProtocol iprot, TProtocol oprot, TMessage message) throws TException {
            boolean ok = true;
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
                    // A null return is written as a reply with no success field, which the client
                    // reports as MISSING_RESULT.
                    result.success = this.iface_.authorize(args.from, args.to);
                    // The seqid is echoed so the client can match the reply.
                    oprot.writeMessageBegin(new TMessage("authorize", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else {
                    // Skips the unknown call's argument struct so the next message starts at the right
                    // place.
                    TProtocolUtil.skip(iprot, TType.STRUCT);
                    iprot.readMessageEnd();
                    TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + message.name + "'");
                    oprot.writeMessageBegin(new TMessage(message.name, TMessageType.EXCEPTION, message.seqid));
                    x.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                }
            } catch (TProtocolException e) {
                // Decode errors are answered with an exception reply and process returns false.
                iprot.readMessageEnd();
                TApplicationException x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
                oprot.writeMessageBegin(new TMessage(message.name, TMessageType.EXCEPTION, seqid));
                x.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                ok = false;
            }
            return ok;
        }
    }

    /**
     * Request envelope: from is struct field 1 and to is struct field 2; a null field is left out
     * on write and stays null on read.
     */
    public static final class authorize_args implements Serializable {
        private static final TField FROM_FIELD_DESC = new TField("from", TType.STRUCT, (short) 1);
        private static final TField TO_FIELD_DESC = new TField("to", TType.STRUCT, (short) 2);
        public Device from;
        public Description to;

        public authorize_args(Device from, Description to) {
            this.from = from;
            this.to = to;
        }

        public authorize_args() {
        }

        /**
         * Fields may arrive in any order; an unknown id, or a known id with the wrong wire type,
         * is skipped so the rest of the stream stays readable.
         */
        public final void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == TType.STOP) {
                    iprot.readStructEnd();
                    return;
                }
                switch (field.id) {
                    case 1:
                        if (field.type == TType.STRUCT) {
                            // A fresh instance is made for each occurrence, so a repeated field
                            // replaces the earlier value instead of merging into it.
                            this.from = new Device();
                            this.from.read(iprot);
                            break;
                        }
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    case 2:
                        if (field.type == TType.STRUCT) {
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
     * Reply envelope with the single field success at id 0; when success is null the struct goes
     * out empty, and the client treats that as a missing result.
     */
    public static final class authorize_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short) 0);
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
                if (field.type == TType.STOP) {
                    iprot.readStructEnd();
                    return;
                }
                switch (field.id) {
                    case 0:
                        if (field.type == TType.STRUCT) {
                            // A new AuthResult decodes the nested struct and runs its validate
                            // when it reaches STOP.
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
