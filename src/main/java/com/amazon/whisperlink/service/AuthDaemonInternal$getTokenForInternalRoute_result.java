package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/**
 * Result of getTokenForInternalRoute. Field 0 carries the returned AuthToken, or null when the
 * reply held none.
 */
public final class AuthDaemonInternal$getTokenForInternalRoute_result implements Serializable {
    private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short) 0);
    public AuthToken success;

    public AuthDaemonInternal$getTokenForInternalRoute_result() {
    }

    public AuthDaemonInternal$getTokenForInternalRoute_result(AuthToken success) {
        this.success = success;
    }

    public final void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            // Type 0 is the Thrift stop marker that ends the struct. An empty struct leaves
            // success null.
            if (field.type == 0) {
                iprot.readStructEnd();
                return;
            }
            switch (field.id) {
                case 0:
                    // A field 0 of any type other than struct (12) is skipped instead of failing
                    // the read.
                    if (field.type != 12) {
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

    public final void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("getTokenForInternalRoute_result"));
        // A null token writes only the stop marker.
        if (this.success != null) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            this.success.write(oprot);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
