package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/**
 * checkToken style wrapper for a call with no arguments; read skips every field until the stop
 * marker.
 */
public final class AuthDaemonInternal$getCurrentAuths_args implements Serializable {
    public final void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == (byte) 0) {
                iprot.readStructEnd();
                return;
            } else {
                TProtocolUtil.skip(iprot, field.type);
                iprot.readFieldEnd();
            }
        }
    }

    /**
     * Writes an empty struct, just the stop marker.
     */
    public final void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("getCurrentAuths_args"));
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
