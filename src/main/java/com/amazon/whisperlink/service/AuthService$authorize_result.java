package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/**
 * Wire form of the authorize reply; field id 0 holds the returned AuthResult.
 */
public final class AuthService$authorize_result implements Serializable {
    private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short) 0);
    public AuthResult success;

    public AuthService$authorize_result(AuthResult success) {
        this.success = success;
    }

    public AuthService$authorize_result() {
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
