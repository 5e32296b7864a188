package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/**
 * Arguments of getToken. Field ids are 1, 2 and 4 with no 3, so a field 3 from a peer falls to the
 * default case and is skipped.
 */
public final class AuthDaemonInternal$getToken_args implements Serializable {
    private static final TField AUTHENTICATOR_FIELD_DESC = new TField("authenticator", (byte) 12, (short) 2);
    private static final TField SERVICE_DESCRIPTION_FIELD_DESC = new TField("serviceDescription", (byte) 12, (short) 1);
    private static final TField USE_MANUAL_APPROVAL_FIELD_DESC = new TField("useManualApproval", (byte) 2, (short) 4);
    private static final int __USEMANUALAPPROVAL_ISSET_ID = 0;
    public Device authenticator;
    public Description serviceDescription;
    /**
     * Index 0 records whether useManualApproval was set, since a primitive boolean cannot be null.
     */
    private boolean[] __isset_vector = new boolean[1];
    public boolean useManualApproval;

    public AuthDaemonInternal$getToken_args() {
    }

    public AuthDaemonInternal$getToken_args(Description serviceDescription, Device authenticator, boolean useManualApproval) {
        this.serviceDescription = serviceDescription;
        this.authenticator = authenticator;
        this.useManualApproval = useManualApproval;
        // This constructor always marks useManualApproval as set, even when it is passed false.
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
            // Unknown ids and fields of an unexpected type are skipped rather than aborting the
            // read. A repeated id overwrites the earlier value.
            switch (field.id) {
                case 1:
                    if (field.type != 12) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        this.serviceDescription = new Description();
                        this.serviceDescription.read(iprot);
                        break;
                    }
                case 2:
                    if (field.type != 12) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        this.authenticator = new Device();
                        this.authenticator.read(iprot);
                        break;
                    }
                case 4:
                    if (field.type != 2) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        this.useManualApproval = iprot.readBool();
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
        // Written even when never set, so the receiver always gets a value, false by default.
        oprot.writeFieldBegin(USE_MANUAL_APPROVAL_FIELD_DESC);
        oprot.writeBool(this.useManualApproval);
        oprot.writeFieldEnd();
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
