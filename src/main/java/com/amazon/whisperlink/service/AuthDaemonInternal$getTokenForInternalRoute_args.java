package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/**
 * Arguments for getTokenForInternalRoute with the service description as field 1.
 */
public final class AuthDaemonInternal$getTokenForInternalRoute_args implements Serializable {
    private static final TField SERVICE_DESCRIPTION_FIELD_DESC = new TField("serviceDescription", (byte) 12, (short) 1);
    public Description serviceDescription;

    public AuthDaemonInternal$getTokenForInternalRoute_args() {
    }

    public AuthDaemonInternal$getTokenForInternalRoute_args(Description serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    /**
     * If field 1 is missing or of the wrong type, serviceDescription stays null and the handler
     * receives null.
     */
    public final void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == (byte) 0) {
                iprot.readStructEnd();
                return;
            }
            switch (field.id) {
                case 1:
                    if (field.type != (byte) 12) {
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

    public final void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("getTokenForInternalRoute_args"));
        // A null description is omitted, so the receiver reads it back as null.
        if (this.serviceDescription != null) {
            oprot.writeFieldBegin(SERVICE_DESCRIPTION_FIELD_DESC);
            this.serviceDescription.write(oprot);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
