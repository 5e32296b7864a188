/*
 * Binds five remote calls (getToken, getTokenForInternalRoute, checkToken, revokeToken,
 * getCurrentAuths) to Thrift messages. Client writes each call as a CALL message with a fresh
 * sequence number and an args struct, flushes it, then blocks until it reads the REPLY or
 * EXCEPTION that answers it. Processor reads a message header, picks the args struct by method
 * name, passes the decoded values to an Iface handler, and writes the result struct back under the
 * same sequence number. Each nested args or result class encodes its values as numbered fields
 * ending in a STOP marker, and both ends must agree on those ids and types.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.transport.EncryptionException;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Holds only nested types and no state of its own. The method names written by Client must match
 * the strings that Processor.process compares, or the server answers with UNKNOWN_METHOD.
 */
public class AuthDaemonInternal {
    /**
     * Contract shared by the remote stub (Client) and the local handler given to Processor, so a
     * caller can hold either one behind the same type.
     */
    public interface Iface {
        /**
         * serviceVersion is a plain int. Unlike the other three parameters it is written on the
         * wire even when never assigned, so an unset value arrives as 0.
         */
        AuthResult checkToken(AuthToken token, String sid, String otherDevice, int serviceVersion) throws WPTException, EncryptionException;

        /**
         * When this runs behind Processor, a null return produces a result with no field 0, and
         * the calling Client then throws MISSING_RESULT rather than returning null.
         */
        Map<String, Integer> getCurrentAuths();

        /**
         * A null token returned by an implementation behind Processor reaches the remote caller as
         * a MISSING_RESULT TApplicationException.
         */
        AuthToken getToken(Description serviceDescription, Device authenticator, boolean useManualApproval) throws TException;

        AuthToken getTokenForInternalRoute(Description description) throws TException;

        /**
         * The primitive return has no null, so the reply always carries a value once Processor
         * marks it as set.
         */
        boolean revokeToken(String otherDevice);
    }

    /**
     * Blocking stub: each method writes exactly one request on oprot_ and reads exactly one reply
     * from iprot_ before returning, so calls on one instance cannot overlap.
     */
    public static class Client implements Iface, TServiceClient {
        protected TProtocol iprot_;
        protected TProtocol oprot_;
        /**
         * Incremented before every request and never reset. It starts at 0, so the first call
         * carries 1. On int overflow it wraps to a negative number, which still matches because
         * the reply is compared against the same stored value.
         */
        protected int seqid_;

        /**
         * The two protocols may be the same object, as Factory.getClient(TProtocol) arranges.
         * Nothing is read or written here.
         */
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
         * Returns the AuthToken found in field 0 of the reply. Any throwable, checked or not,
         * including the TApplicationExceptions raised below, leaves through sneakyThrow without
         * being wrapped.
         */
        public AuthToken getToken(Description serviceDescription, Device authenticator, boolean useManualApproval) {
            try {
                // The sequence number is bumped first so the reply check below compares against this
                // request.
                this.oprot_.writeMessageBegin(new TMessage("getToken", TMessageType.CALL, ++this.seqid_));
                new getToken_args(serviceDescription, authenticator, useManualApproval).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                // Flushing pushes the buffered request to the transport. Without it, a buffered or
                // framed transport may hold the bytes back while the read below waits for a reply
                // that never comes.
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                // An exception reply is read fully and ended before throwing so the input stream stays
                // aligned for the next call.
                if (msg.type == TMessageType.EXCEPTION) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getToken failed: out of sequence response");
                } else {
                    getToken_result result = new getToken_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    // A null here means the reply struct had no usable field 0, which is what
                    // Processor sends when the handler returned null.
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(TApplicationException.MISSING_RESULT, "getToken failed: unknown result");
                }
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }

        /**
         * Follows the same request and reply sequence as getToken, with a single Description
         * argument and an AuthToken result.
         */
        public AuthToken getTokenForInternalRoute(Description serviceDescription) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("getTokenForInternalRoute", TMessageType.CALL, ++this.seqid_));
                new getTokenForInternalRoute_args(serviceDescription).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == TMessageType.EXCEPTION) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getTokenForInternalRoute failed: out of sequence response");
                } else {
                    getTokenForInternalRoute_result result = new getTokenForInternalRoute_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(TApplicationException.MISSING_RESULT, "getTokenForInternalRoute failed: unknown result");
                }
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }

        /**
         * The args constructor marks serviceVersion as set. Processor hands the decoded values to
         * the handler as they arrive, so absent strings or token reach it as null.
         */
        public AuthResult checkToken(AuthToken token, String sid, String otherDevice, int serviceVersion) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("checkToken", TMessageType.CALL, ++this.seqid_));
                new checkToken_args(token, sid, otherDevice, serviceVersion).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == TMessageType.EXCEPTION) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "checkToken failed: out of sequence response");
                } else {
                    checkToken_result result = new checkToken_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(TApplicationException.MISSING_RESULT, "checkToken failed: unknown result");
                }
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }

        /**
         * Because the result is a primitive boolean, presence is tested through the result's isset
         * flag rather than a null check. A reply holding false with the flag set returns false,
         * while a reply without field 0 raises MISSING_RESULT.
         */
        public boolean revokeToken(String otherDevice) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("revokeToken", TMessageType.CALL, ++this.seqid_));
                new revokeToken_args(otherDevice).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == TMessageType.EXCEPTION) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "revokeToken failed: out of sequence response");
                } else {
                    revokeToken_result result = new revokeToken_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    if (result.__isset_vector[revokeToken_result.__SUCCESS_ISSET_ID]) {
                        return result.success;
                    }
                    throw new TApplicationException(TApplicationException.MISSING_RESULT, "revokeToken failed: unknown result");
                }
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }

        /**
         * Sends an empty argument struct. The map returned is the HashMap built by
         * getCurrentAuths_result.read, and an empty map still counts as a result because only null
         * is rejected.
         */
        public Map<String, Integer> getCurrentAuths() {
            try {
                this.oprot_.writeMessageBegin(new TMessage("getCurrentAuths", TMessageType.CALL, ++this.seqid_));
                new getCurrentAuths_args().write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == TMessageType.EXCEPTION) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getCurrentAuths failed: out of sequence response");
                } else {
                    getCurrentAuths_result result = new getCurrentAuths_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(TApplicationException.MISSING_RESULT, "getCurrentAuths failed: unknown result");
                }
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }

        // Rethrows any throwable without declaring it, so checked exceptions pass through unchanged.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased at run time, so no ClassCastException occurs and the
            // original object is thrown. The RuntimeException return type is never produced; it
            // only lets callers write throw sneakyThrow(...) so the compiler sees every path end.
            throw (T) thrown;
        }

        /**
         * Builds Clients for code that works through TServiceClientFactory. The single-protocol
         * overload uses one protocol for both reading and writing.
         */
        public static class Factory implements TServiceClientFactory<Client> {
            public Factory() {
            }

            public Client getClient(TProtocol iprot, TProtocol oprot) {
                return new Client(iprot, oprot);
            }

            public Client getClient(TProtocol prot) {
                return new Client(prot, prot);
            }
        }
    }

    /**
     * Server-side dispatcher that handles one message per process call, reading the request fully
     * before writing its reply on oprot.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        private Iface iface_;

        /**
         * The handler is stored as given and called for every dispatched message.
         */
        public Processor(Iface iface) {
            this.iface_ = iface;
        }

        /**
         * Passing null makes the three-argument form read the message header itself.
         */
        public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
            return process(iprot, oprot, null);
        }

        /**
         * A caller that has already read the header can pass it as curMsg, and then
         * readMessageBegin is not called again. Returns false only when a TProtocolException was
         * caught. Otherwise it returns true, including for unknown method names.
         */
        public boolean process(TProtocol iprot, TProtocol oprot, TMessage curMsg) throws TException {
            boolean ok = true;
            if (curMsg == null) {
                curMsg = iprot.readMessageBegin();
            }
            // seqid is copied before dispatch so the catch block below can echo it in the
            // exception reply.
            int seqid = curMsg.seqid;
            try {
                if (curMsg.name.equals("getToken")) {
                    getToken_args args = new getToken_args();
                    args.read(iprot);
                    // The request message is closed before the handler runs, so all request bytes
                    // are consumed before any reply bytes are written.
                    iprot.readMessageEnd();
                    getToken_result result = new getToken_result();
                    // Only TProtocolException is caught below. Any other exception thrown by the
                    // handler leaves process without a reply being written.
                    result.success = this.iface_.getToken(args.serviceDescription, args.authenticator, args.useManualApproval);
                    // Echoing seqid lets the client match the reply to its request.
                    oprot.writeMessageBegin(new TMessage("getToken", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (curMsg.name.equals("getTokenForInternalRoute")) {
                    getTokenForInternalRoute_args args = new getTokenForInternalRoute_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    getTokenForInternalRoute_result result = new getTokenForInternalRoute_result();
                    // Same shape as getToken: decode, end the message, call the handler, reply
                    // with the echoed seqid, and flush.
                    result.success = this.iface_.getTokenForInternalRoute(args.serviceDescription);
                    oprot.writeMessageBegin(new TMessage("getTokenForInternalRoute", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (curMsg.name.equals("checkToken")) {
                    checkToken_args args = new checkToken_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    checkToken_result result = new checkToken_result();
                    // The handler receives whatever the args struct decoded. Fields missing from
                    // the request stay null, and serviceVersion stays 0.
                    result.success = this.iface_.checkToken(args.token, args.sid, args.otherDevice, args.serviceVersion);
                    oprot.writeMessageBegin(new TMessage("checkToken", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (curMsg.name.equals("revokeToken")) {
                    revokeToken_args args = new revokeToken_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    revokeToken_result result = new revokeToken_result();
                    // Assigning success directly does not set its isset flag, so the next line is
                    // required.
                    result.success = this.iface_.revokeToken(args.otherDevice);
                    // Without this flag, revokeToken_result.write would omit field 0 and the
                    // client would report MISSING_RESULT even though the handler returned a value.
                    result.__isset_vector[revokeToken_result.__SUCCESS_ISSET_ID] = true;
                    oprot.writeMessageBegin(new TMessage("revokeToken", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (curMsg.name.equals("getCurrentAuths")) {
                    // The argument struct is read only to consume it from the stream, since it
                    // carries no fields.
                    new getCurrentAuths_args().read(iprot);
                    iprot.readMessageEnd();
                    getCurrentAuths_result result = new getCurrentAuths_result();
                    result.success = this.iface_.getCurrentAuths();
                    oprot.writeMessageBegin(new TMessage("getCurrentAuths", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else {
                    // Unknown method: the argument struct is skipped so the stream stays in step before
                    // the error reply is sent.
                    TProtocolUtil.skip(iprot, TType.STRUCT);
                    iprot.readMessageEnd();
                    // For example, a call named foo is answered with an EXCEPTION message carrying
                    // UNKNOWN_METHOD and the text Invalid method name: 'foo', and process still
                    // returns true.
                    TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + curMsg.name + "'");
                    oprot.writeMessageBegin(new TMessage(curMsg.name, TMessageType.EXCEPTION, curMsg.seqid));
                    x.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                }
            } catch (TProtocolException e) {
                // Malformed arguments produce an exception reply, and the method returns false.
                iprot.readMessageEnd();
                TApplicationException x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
                // curMsg.name and the saved seqid let the client match this exception reply to its
                // pending call.
                oprot.writeMessageBegin(new TMessage(curMsg.name, TMessageType.EXCEPTION, seqid));
                x.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                ok = false;
            }
            return ok;
        }
    }

    /**
     * Wire form of checkToken's four parameters, using ids 1 to 4. read accepts the fields in any
     * order.
     */
    public static final class checkToken_args implements Serializable {
        private static final TField OTHER_DEVICE_FIELD_DESC = new TField("otherDevice", TType.STRING, (short) 3);
        private static final TField SERVICE_VERSION_FIELD_DESC = new TField("serviceVersion", TType.I32, (short) 4);
        private static final TField SID_FIELD_DESC = new TField("sid", TType.STRING, (short) 2);
        private static final TField TOKEN_FIELD_DESC = new TField("token", TType.STRUCT, (short) 1);
        private static final int __SERVICEVERSION_ISSET_ID = 0;
        /**
         * Records whether serviceVersion was assigned, since an int has no null. The no-argument
         * constructor leaves the flag false.
         */
        private boolean[] __isset_vector;
        public String otherDevice;
        public int serviceVersion;
        public String sid;
        public AuthToken token;

        public checkToken_args() {
            this.__isset_vector = new boolean[1];
        }

        public checkToken_args(AuthToken token, String sid, String otherDevice, int serviceVersion) {
            this.__isset_vector = new boolean[1];
            this.token = token;
            this.sid = sid;
            this.otherDevice = otherDevice;
            this.serviceVersion = serviceVersion;
            this.__isset_vector[__SERVICEVERSION_ISSET_ID] = true;
        }

        /**
         * Reads fields until the STOP marker. A known id carrying the wrong type is skipped rather
         * than failing, unknown ids are skipped, and absent fields keep their prior values: null
         * for references and 0 for serviceVersion.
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
                        if (field.type != TType.STRUCT) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // A new AuthToken is created for each field 1 seen, so if the id repeats,
                        // the last occurrence wins.
                        this.token = new AuthToken();
                        this.token.read(iprot);
                        break;
                    case 2:
                        if (field.type != TType.STRING) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.sid = iprot.readString();
                        break;
                    case 3:
                        if (field.type != TType.STRING) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.otherDevice = iprot.readString();
                        break;
                    case 4:
                        if (field.type != TType.I32) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.serviceVersion = iprot.readI32();
                        // The flag is set only when an I32 actually arrived under id 4.
                        this.__isset_vector[__SERVICEVERSION_ISSET_ID] = true;
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                // Runs after every field, including skipped ones, to keep the protocol's field
                // framing balanced.
                iprot.readFieldEnd();
            }
        }

        /**
         * Null references are left out. serviceVersion is always written, whatever its isset flag,
         * so a peer always sees field 4.
         */
        public final void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("checkToken_args"));
            if (this.token != null) {
                oprot.writeFieldBegin(TOKEN_FIELD_DESC);
                this.token.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.sid != null) {
                oprot.writeFieldBegin(SID_FIELD_DESC);
                oprot.writeString(this.sid);
                oprot.writeFieldEnd();
            }
            if (this.otherDevice != null) {
                oprot.writeFieldBegin(OTHER_DEVICE_FIELD_DESC);
                oprot.writeString(this.otherDevice);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldBegin(SERVICE_VERSION_FIELD_DESC);
            oprot.writeI32(this.serviceVersion);
            oprot.writeFieldEnd();
            // The STOP marker is what ends every read loop in this class family. Without it the
            // peer would keep reading past the struct.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Field 0 holds the AuthResult. A null success writes an empty struct, which Client turns into
     * MISSING_RESULT.
     */
    public static final class checkToken_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short) 0);
        public AuthResult success;

        public checkToken_result() {
        }

        public checkToken_result(AuthResult success) {
            this.success = success;
        }

        /**
         * Same decoding rules as the args structs: a wrong-typed field 0 or any other id is
         * skipped, leaving success null.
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
                    case 0:
                        if (field.type != TType.STRUCT) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.success = new AuthResult();
                        this.success.read(iprot);
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        public final void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("checkToken_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of getCurrentAuths, which takes none; read skips every field until the stop marker.
     */
    public static final class getCurrentAuths_args implements Serializable {
        public final void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == TType.STOP) {
                    iprot.readStructEnd();
                    return;
                } else {
                    TProtocolUtil.skip(iprot, field.type);
                    iprot.readFieldEnd();
                }
            }
        }

        /**
         * Writes only the STOP marker, so the message body is an empty struct.
         */
        public final void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getCurrentAuths_args"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply for getCurrentAuths; field 0 is a map of string keys to 32-bit integer values.
     */
    public static final class getCurrentAuths_result implements Serializable {
        /**
         * The field is declared as a Thrift MAP under id 0. Key and value element types are given
         * by the TMap header in write.
         */
        private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.MAP, (short) 0);
        public Map<String, Integer> success;

        public getCurrentAuths_result() {
        }

        public getCurrentAuths_result(Map<String, Integer> success) {
            this.success = success;
        }

        /**
         * Decodes field 0 into a fresh HashMap. A missing or wrong-typed field 0 leaves success
         * null, which Client reports as MISSING_RESULT.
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
                    case 0:
                        if (field.type != TType.MAP) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // The map header supplies the entry count that bounds the loop below.
                        TMap map = iprot.readMapBegin();
                        // Doubling the count keeps the map under HashMap's 0.75 load factor, so
                        // filling it never resizes. For example, 6 entries request capacity 12,
                        // which becomes a table of 16 with a threshold of 12. A count of 0 still
                        // yields an empty map, not null.
                        this.success = new HashMap<>(map.size * 2);
                        for (int i = 0; i < map.size; i++) {
                            // Keys and values alternate on the wire, one string and then one I32
                            // per entry. A repeated key keeps the later value.
                            String key = iprot.readString();
                            int value = iprot.readI32();
                            this.success.put(key, new Integer(value));
                        }
                        iprot.readMapEnd();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        /**
         * Entries go out in HashMap iteration order, so order on the wire carries no meaning. A
         * null Integer value throws NullPointerException at intValue().
         */
        public final void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getCurrentAuths_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                // The header declares STRING keys, I32 values and the entry count, and exactly
                // that many pairs must follow for the reader's loop to stay aligned.
                oprot.writeMapBegin(new TMap(TType.STRING, TType.I32, this.success.size()));
                for (Map.Entry<String, Integer> entry : this.success.entrySet()) {
                    oprot.writeString(entry.getKey());
                    oprot.writeI32(entry.getValue().intValue());
                }
                oprot.writeMapEnd();
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Single Description argument under id 1. A missing field leaves serviceDescription null after
     * read.
     */
    public static final class getTokenForInternalRoute_args implements Serializable {
        private static final TField SERVICE_DESCRIPTION_FIELD_DESC = new TField("serviceDescription", TType.STRUCT, (short) 1);
        public Description serviceDescription;

        public getTokenForInternalRoute_args() {
        }

        public getTokenForInternalRoute_args(Description serviceDescription) {
            this.serviceDescription = serviceDescription;
        }

        /**
         * Skips a wrong-typed or unknown field rather than failing, and a repeated id 1 replaces
         * the earlier Description.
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
                        if (field.type != TType.STRUCT) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.serviceDescription = new Description();
                        this.serviceDescription.read(iprot);
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        /**
         * A null serviceDescription writes an empty struct holding only STOP.
         */
        public final void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getTokenForInternalRoute_args"));
            if (this.serviceDescription != null) {
                oprot.writeFieldBegin(SERVICE_DESCRIPTION_FIELD_DESC);
                this.serviceDescription.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply for getTokenForInternalRoute, carrying an AuthToken under id 0.
     */
    public static final class getTokenForInternalRoute_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short) 0);
        public AuthToken success;

        public getTokenForInternalRoute_result() {
        }

        public getTokenForInternalRoute_result(AuthToken success) {
            this.success = success;
        }

        public final void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                // An empty struct leaves success null.
                if (field.type == TType.STOP) {
                    iprot.readStructEnd();
                    return;
                }
                switch (field.id) {
                    case 0:
                        // A field 0 of any type other than struct is skipped instead of failing the
                        // read.
                        if (field.type != TType.STRUCT) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        } else {
                            this.success = new AuthToken();
                            this.success.read(iprot);
                            break;
                        }
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        /**
         * success is omitted when null, which Client reports as MISSING_RESULT.
         */
        public final void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getTokenForInternalRoute_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Parameters of getToken under ids 1, 2 and 4. No id 3 is defined, so a field 3 from a peer
     * falls into the default branch and is skipped.
     */
    public static final class getToken_args implements Serializable {
        private static final TField AUTHENTICATOR_FIELD_DESC = new TField("authenticator", TType.STRUCT, (short) 2);
        private static final TField SERVICE_DESCRIPTION_FIELD_DESC = new TField("serviceDescription", TType.STRUCT, (short) 1);
        private static final TField USE_MANUAL_APPROVAL_FIELD_DESC = new TField("useManualApproval", TType.BOOL, (short) 4);
        private static final int __USEMANUALAPPROVAL_ISSET_ID = 0;
        public Device authenticator;
        public Description serviceDescription;
        /**
         * A single flag slot for useManualApproval, the only primitive field. It is set by the
         * three-argument constructor and by read.
         */
        private boolean[] __isset_vector = new boolean[1];
        public boolean useManualApproval;

        public getToken_args() {
        }

        public getToken_args(Description serviceDescription, Device authenticator, boolean useManualApproval) {
            this.serviceDescription = serviceDescription;
            this.authenticator = authenticator;
            this.useManualApproval = useManualApproval;
            this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID] = true;
        }

        /**
         * Fields are accepted in any order. Absent struct fields stay null, and an absent
         * useManualApproval stays false with its flag unset.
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
                        if (field.type != TType.STRUCT) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        } else {
                            this.serviceDescription = new Description();
                            this.serviceDescription.read(iprot);
                            break;
                        }
                    case 2:
                        if (field.type != TType.STRUCT) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        } else {
                            this.authenticator = new Device();
                            this.authenticator.read(iprot);
                            break;
                        }
                    case 4:
                        if (field.type != TType.BOOL) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        } else {
                            // The value and its isset flag are updated together, only when a BOOL
                            // arrived under id 4.
                            this.useManualApproval = iprot.readBool();
                            this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID] = true;
                            break;
                        }
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        /**
         * The two structs are written only when non-null, but the boolean is always written, so an
         * unassigned value goes out as false.
         */
        public final void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getToken_args"));
            if (this.serviceDescription != null) {
                oprot.writeFieldBegin(SERVICE_DESCRIPTION_FIELD_DESC);
                this.serviceDescription.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.authenticator != null) {
                oprot.writeFieldBegin(AUTHENTICATOR_FIELD_DESC);
                this.authenticator.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldBegin(USE_MANUAL_APPROVAL_FIELD_DESC);
            oprot.writeBool(this.useManualApproval);
            oprot.writeFieldEnd();
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply for getToken. Client accepts it only when field 0 decoded into an AuthToken.
     */
    public static final class getToken_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short) 0);
        public AuthToken success;

        public getToken_result() {
        }

        public getToken_result(AuthToken success) {
            this.success = success;
        }

        /**
         * A wrong-typed field 0 is skipped, leaving success null.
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
                    case 0:
                        if (field.type != TType.STRUCT) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        } else {
                            this.success = new AuthToken();
                            this.success.read(iprot);
                            break;
                        }
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        /**
         * A null success writes an empty struct, which the client reports as MISSING_RESULT.
         */
        public final void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getToken_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Arguments of revokeToken. otherDevice travels as a Thrift string under id 1.
     */
    public static final class revokeToken_args implements Serializable {
        private static final TField OTHER_DEVICE_FIELD_DESC = new TField("otherDevice", TType.STRING, (short) 1);
        public String otherDevice;

        public revokeToken_args() {
        }

        public revokeToken_args(String otherDevice) {
            this.otherDevice = otherDevice;
        }

        /**
         * A non-string or unknown field is skipped, so otherDevice may remain null when the
         * handler is called.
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
                        if (field.type != TType.STRING) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        } else {
                            this.otherDevice = iprot.readString();
                            break;
                        }
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        /**
         * A null otherDevice writes an empty struct, and the server side then passes null to the
         * handler.
         */
        public final void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("revokeToken_args"));
            if (this.otherDevice != null) {
                oprot.writeFieldBegin(OTHER_DEVICE_FIELD_DESC);
                oprot.writeString(this.otherDevice);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply for revokeToken. The isset flag separates a returned false from an absent field 0.
     */
    public static final class revokeToken_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.BOOL, (short) 0);
        private static final int __SUCCESS_ISSET_ID = 0;
        public boolean success;
        /**
         * Package-private so Client and Processor can read and set it directly.
         */
        boolean[] __isset_vector = new boolean[1];

        public revokeToken_result() {
        }

        /**
         * This constructor marks the value as set. The no-argument constructor followed by direct
         * assignment does not, which is why Processor sets the flag itself.
         */
        public revokeToken_result(boolean success) {
            this.success = success;
            this.__isset_vector[__SUCCESS_ISSET_ID] = true;
        }

        /**
         * The flag is raised only when a BOOL arrives under id 0. A wrong-typed field 0 is skipped
         * and leaves the flag false.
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
                    case 0:
                        if (field.type != TType.BOOL) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        } else {
                            this.success = iprot.readBool();
                            this.__isset_vector[__SUCCESS_ISSET_ID] = true;
                            break;
                        }
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        /**
         * Field 0 is written only when the flag is set, so success alone never determines whether
         * a value goes on the wire.
         */
        public final void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("revokeToken_result"));
            if (this.__isset_vector[__SUCCESS_ISSET_ID]) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                oprot.writeBool(this.success);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }
}
