package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/**
 * Wire form of the authorize call's arguments: field 1 is the device, field 2 the description.
 */
public final class AuthService$authorize_args implements Serializable {
    private static final TField FROM_FIELD_DESC = new TField("from", (byte) 12, (short) 1);
    private static final TField TO_FIELD_DESC = new TField("to", (byte) 12, (short) 2);
    public Device from;
    public Description to;

    public AuthService$authorize_args(Device from, Description to) {
        this.from = from;
        this.to = to;
    }

    public AuthService$authorize_args() {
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
