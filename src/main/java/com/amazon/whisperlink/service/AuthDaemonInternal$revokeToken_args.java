package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/**
 * Arguments of revokeToken. otherDevice travels as a Thrift string (type 11) under id 1.
 */
public final class AuthDaemonInternal$revokeToken_args implements Serializable {
    private static final TField OTHER_DEVICE_FIELD_DESC = new TField("otherDevice", (byte) 11, (short) 1);
    public String otherDevice;

    public AuthDaemonInternal$revokeToken_args() {
    }

    public AuthDaemonInternal$revokeToken_args(String otherDevice) {
        this.otherDevice = otherDevice;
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
                case 1:
                    // A field 1 that is not a string is skipped, leaving otherDevice null rather
                    // than failing.
                    if (field.type != 11) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        // A repeated field 1 overwrites the earlier value.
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

    public final void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("revokeToken_args"));
        // A null otherDevice is left out entirely, so the receiver reads it back as null.
        if (this.otherDevice != null) {
            oprot.writeFieldBegin(OTHER_DEVICE_FIELD_DESC);
            oprot.writeString(this.otherDevice);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
