package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/**
 * Result of revokeToken. success is written only when its flag in __isset_vector is set, so an
 * unset false differs on the wire from an explicit false.
 */
public final class AuthDaemonInternal$revokeToken_result implements Serializable {
    private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 2, (short) 0);
    private static final int __SUCCESS_ISSET_ID = 0;
    public boolean success;
    boolean[] __isset_vector = new boolean[1];

    public AuthDaemonInternal$revokeToken_result() {
    }

    public AuthDaemonInternal$revokeToken_result(boolean success) {
        this.success = success;
        // Marks success as set, so write emits it even when it is false.
        this.__isset_vector[0] = true;
    }

    public final void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                iprot.readStructEnd();
                return;
            }
            switch (field.id) {
                case 0:
                    if (field.type != 2) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        this.success = iprot.readBool();
                        // The flag is set only when a bool field 0 arrives. If none arrives,
                        // success reads as false with the flag clear.
                        this.__isset_vector[0] = true;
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
        oprot.writeStructBegin(new TStruct("revokeToken_result"));
        if (this.__isset_vector[0]) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            oprot.writeBool(this.success);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
