package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/**
 * Reply for getCurrentAuths; field 0 is a map (type 13) of string keys to 32-bit integer values.
 */
public final class AuthDaemonInternal$getCurrentAuths_result implements Serializable {
    private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 13, (short) 0);
    public Map<String, Integer> success;

    public AuthDaemonInternal$getCurrentAuths_result() {
    }

    public AuthDaemonInternal$getCurrentAuths_result(Map<String, Integer> success) {
        this.success = success;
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
                case 0:
                    if (field.type != (byte) 13) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    }
                    TMap map = iprot.readMapBegin();
                    // Capacity is twice the entry count so the default load factor rarely forces a
                    // rehash; 5 entries gives capacity 10.
                    this.success = new HashMap<>(map.size * 2);
                    // A repeated key keeps the last value read.
                    for (int i = 0; i < map.size; i++) {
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

    public final void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("getCurrentAuths_result"));
        if (this.success != null) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            // Key type 11 is string and value type 8 is i32, matching the read side.
            oprot.writeMapBegin(new TMap((byte) 11, (byte) 8, this.success.size()));
            for (Map.Entry<String, Integer> entry : this.success.entrySet()) {
                oprot.writeString(entry.getKey());
                // A null value in the map throws here when unboxed.
                oprot.writeI32(entry.getValue().intValue());
            }
            oprot.writeMapEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
