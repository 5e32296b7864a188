package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/**
 * Arguments for checkToken with field ids token 1, sid 2, otherDevice 3, serviceVersion 4.
 */
public final class AuthDaemonInternal$checkToken_args implements Serializable {
    private static final TField OTHER_DEVICE_FIELD_DESC = new TField("otherDevice", (byte) 11, (short) 3);
    private static final TField SERVICE_VERSION_FIELD_DESC = new TField("serviceVersion", (byte) 8, (short) 4);
    private static final TField SID_FIELD_DESC = new TField("sid", (byte) 11, (short) 2);
    private static final TField TOKEN_FIELD_DESC = new TField("token", (byte) 12, (short) 1);
    private static final int __SERVICEVERSION_ISSET_ID = 0;
    /**
     * Tracks whether serviceVersion was set, since an int cannot be null.
     */
    private boolean[] __isset_vector;
    public String otherDevice;
    public int serviceVersion;
    public String sid;
    public AuthToken token;

    public AuthDaemonInternal$checkToken_args() {
        this.__isset_vector = new boolean[1];
    }

    public AuthDaemonInternal$checkToken_args(AuthToken token, String sid, String otherDevice, int serviceVersion) {
        this.__isset_vector = new boolean[1];
        this.token = token;
        this.sid = sid;
        this.otherDevice = otherDevice;
        this.serviceVersion = serviceVersion;
        // The full constructor always marks serviceVersion as set.
        this.__isset_vector[0] = true;
    }

    public final void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            // Field type 0 is the stop marker that ends the struct.
            if (field.type == (byte) 0) {
                iprot.readStructEnd();
                return;
            }
            // A known id with an unexpected type is skipped, not rejected, so differently typed
            // peers still parse.
            switch (field.id) {
                case 1:
                    if (field.type != (byte) 12) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    }
                    this.token = new AuthToken();
                    this.token.read(iprot);
                    break;
                case 2:
                    if (field.type != (byte) 11) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    }
                    this.sid = iprot.readString();
                    break;
                case 3:
                    if (field.type != (byte) 11) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    }
                    this.otherDevice = iprot.readString();
                    break;
                case 4:
                    if (field.type != (byte) 8) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    }
                    this.serviceVersion = iprot.readI32();
                    this.__isset_vector[0] = true;
                    break;
                // Unknown field ids are skipped for forward compatibility.
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            iprot.readFieldEnd();
        }
    }

    public final void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("checkToken_args"));
        // Null object fields are left out of the output entirely.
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
        // serviceVersion is always written, even when never set, so an unset value goes out as 0.
        oprot.writeFieldBegin(SERVICE_VERSION_FIELD_DESC);
        oprot.writeI32(this.serviceVersion);
        oprot.writeFieldEnd();
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
