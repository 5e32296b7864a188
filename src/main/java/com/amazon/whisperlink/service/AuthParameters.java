/*
 * Holds a Thrift struct with three fields (a string-to-string map, a 64-bit number and an optional
 * boolean) and moves it to and from a TProtocol. The map counts as present when its reference is
 * non-null. The two primitive fields keep their presence in a two-slot boolean array, because a
 * primitive cannot be null. read loops over incoming fields until a STOP marker, keeps those whose
 * id and type match, and skips the rest. write emits the map only when non-null, the number every
 * time, and the boolean only when flagged. equals, hashCode, compareTo and toString follow the
 * same presence rules.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class AuthParameters implements Serializable, Comparable {
    /**
     * Field ids 1, 2 and 3 here must match the case labels in read, or written fields would be
     * skipped on the way back in.
     */
    private static final TField LEVELS_FIELD_DESC = new TField("levels", TType.MAP, (short) 1);
    private static final TField NONCE_FIELD_DESC = new TField("nonce", TType.I64, (short) 2);
    private static final TField USE_MANUAL_APPROVAL_FIELD_DESC = new TField("useManualApproval", TType.BOOL, (short) 3);
    /**
     * Slot indexes into __isset_vector; the map needs no slot since null marks it absent.
     */
    private static final int __NONCE_ISSET_ID = 0;
    private static final int __USEMANUALAPPROVAL_ISSET_ID = 1;
    public Map<String, String> levels;
    public long nonce;
    /**
     * Presence flags for nonce and useManualApproval; the setters turn them on and the unset
     * methods turn them off without touching the stored value.
     */
    private boolean[] __isset_vector = new boolean[2];
    public boolean useManualApproval;

    public AuthParameters() {
    }

    public AuthParameters(AuthParameters other) {
        // Flags are copied first so the copy reports the same presence as the source, including a
        // boolean that was never set.
        System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
        if (other.levels != null) {
            // A fresh map means later puts on the copy do not show up in the source; the String
            // keys and values themselves are shared.
            Map<String, String> __this__levels = new HashMap<>();
            for (Map.Entry<String, String> other_element : other.levels.entrySet()) {
                __this__levels.put(other_element.getKey(), other_element.getValue());
            }
            this.levels = __this__levels;
        }
        this.nonce = other.nonce;
        this.useManualApproval = other.useManualApproval;
    }

    /**
     * Only the nonce flag is raised, so useManualApproval stays unset and write will leave it out;
     * the map is stored by reference, not copied.
     */
    public AuthParameters(Map<String, String> levels, long nonce) {
        this();
        this.levels = levels;
        this.nonce = nonce;
        this.__isset_vector[__NONCE_ISSET_ID] = true;
    }

    public AuthParameters deepCopy() {
        return new AuthParameters(this);
    }

    /**
     * Returns the struct to the same state the no-arg constructor gives: no map, both flags off,
     * both primitives zeroed.
     */
    public void clear() {
        this.levels = null;
        setNonceIsSet(false);
        this.nonce = 0;
        setUseManualApprovalIsSet(false);
        this.useManualApproval = false;
    }

    public int getLevelsSize() {
        return this.levels == null ? 0 : this.levels.size();
    }

    /**
     * The map is created lazily, so putting into a fresh or cleared struct works without calling
     * setLevels first.
     */
    public void putToLevels(String key, String val) {
        if (this.levels == null) {
            this.levels = new HashMap();
        }
        this.levels.put(key, val);
    }

    public Map<String, String> getLevels() {
        return this.levels;
    }

    public void setLevels(Map<String, String> levels) {
        this.levels = levels;
    }

    public void unsetLevels() {
        this.levels = null;
    }

    public boolean isSetLevels() {
        return this.levels != null;
    }

    /**
     * Passing true does nothing, since map presence comes only from a non-null reference.
     */
    public void setLevelsIsSet(boolean value) {
        if (!value) {
            this.levels = null;
        }
    }

    public long getNonce() {
        return this.nonce;
    }

    public void setNonce(long nonce) {
        this.nonce = nonce;
        this.__isset_vector[__NONCE_ISSET_ID] = true;
    }

    /**
     * Only the flag drops; nonce keeps its value, and write still sends it because write does not
     * check this flag.
     */
    public void unsetNonce() {
        this.__isset_vector[__NONCE_ISSET_ID] = false;
    }

    public boolean isSetNonce() {
        return this.__isset_vector[__NONCE_ISSET_ID];
    }

    public void setNonceIsSet(boolean value) {
        this.__isset_vector[__NONCE_ISSET_ID] = value;
    }

    public boolean isUseManualApproval() {
        return this.useManualApproval;
    }

    public void setUseManualApproval(boolean useManualApproval) {
        this.useManualApproval = useManualApproval;
        this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID] = true;
    }

    public void unsetUseManualApproval() {
        this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID] = false;
    }

    public boolean isSetUseManualApproval() {
        return this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID];
    }

    public void setUseManualApprovalIsSet(boolean value) {
        this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID] = value;
    }

    public boolean equals(Object that) {
        if (that == null || !(that instanceof AuthParameters)) {
            return false;
        }
        return equals((AuthParameters) that);
    }

    public boolean equals(AuthParameters that) {
        if (that == null) {
            return false;
        }
        boolean this_present_levels = this.levels != null;
        boolean that_present_levels = that.levels != null;
        // Fails when exactly one side has a map, or when both have maps with different entries;
        // two null maps count as equal.
        if ((this_present_levels || that_present_levels) && !(this_present_levels && that_present_levels && this.levels.equals(that.levels))) {
            return false;
        }
        // The nonce is compared by value alone, whatever its presence flag says.
        if (this.nonce != that.nonce) {
            return false;
        }
        boolean this_present_useManualApproval = this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID];
        boolean that_present_useManualApproval = that.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID];
        // Two unset booleans match even if their stored values differ; one side set to false
        // against the other side unset does not match.
        if ((this_present_useManualApproval || that_present_useManualApproval) && (!this_present_useManualApproval || !that_present_useManualApproval || this.useManualApproval != that.useManualApproval)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        boolean present_levels = this.levels != null;
        builder.append(present_levels);
        if (present_levels) {
            builder.append(this.levels);
        }
        // A constant true stands in for the nonce flag, matching equals, which ignores that flag;
        // objects that are equal therefore also hash alike.
        builder.append(true);
        builder.append(this.nonce);
        boolean present_useManualApproval = this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID];
        builder.append(present_useManualApproval);
        if (present_useManualApproval) {
            builder.append(this.useManualApproval);
        }
        return builder.toHashCode();
    }

    public int compareTo(Object other) {
        // Objects of different classes are ordered by class name before any field is looked at.
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }
        AuthParameters typedOther = (AuthParameters) other;
        // Presence is compared before values; with false ordering before true, a struct lacking
        // levels sorts ahead of one that has it.
        int lastComparison = TBaseHelper.compareTo(this.levels != null, typedOther.levels != null);
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.levels != null && (lastComparison = TBaseHelper.compareTo(this.levels, typedOther.levels)) != 0) {
            return lastComparison;
        }
        // Here the nonce flag does take part: an unset nonce sorts before a set one even when the
        // numbers are equal.
        lastComparison = TBaseHelper.compareTo(this.__isset_vector[__NONCE_ISSET_ID], typedOther.__isset_vector[__NONCE_ISSET_ID]);
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.__isset_vector[__NONCE_ISSET_ID] && (lastComparison = TBaseHelper.compareTo(this.nonce, typedOther.nonce)) != 0) {
            return lastComparison;
        }
        lastComparison = TBaseHelper.compareTo(this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID], typedOther.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID]);
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID] && (lastComparison = TBaseHelper.compareTo(this.useManualApproval, typedOther.useManualApproval)) != 0) {
            return lastComparison;
        }
        return 0;
    }

    /**
     * Fields can arrive in any order; a later occurrence of the same id overwrites the earlier
     * value.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                iprot.readStructEnd();
                // validate runs only after STOP, once every field has been read.
                validate();
                return;
            }
            switch (field.id) {
                case 1:
                    if (field.type == TType.MAP) {
                        TMap map = iprot.readMapBegin();
                        // Capacity is twice the entry count to limit rehashing; any earlier map is
                        // replaced, not merged.
                        this.levels = new HashMap(map.size * 2);
                        for (int i = 0; i < map.size; i++) {
                            String key = iprot.readString();
                            String val = iprot.readString();
                            this.levels.put(key, val);
                        }
                        iprot.readMapEnd();
                        break;
                    } else {
                        // A known id with the wrong wire type is skipped so the stream stays
                        // aligned for the next field header.
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    }
                case 2:
                    if (field.type == TType.I64) {
                        this.nonce = iprot.readI64();
                        this.__isset_vector[__NONCE_ISSET_ID] = true;
                        break;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    }
                case 3:
                    if (field.type == TType.BOOL) {
                        this.useManualApproval = iprot.readBool();
                        this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID] = true;
                        break;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    }
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            // readFieldEnd runs after every field, both the ones kept and the ones skipped.
            iprot.readFieldEnd();
        }
    }

    public void write(TProtocol oprot) throws TException {
        // validate runs before anything is written, so a check added there can stop output before
        // it starts.
        validate();
        oprot.writeStructBegin(new TStruct("AuthParameters"));
        if (this.levels != null) {
            oprot.writeFieldBegin(LEVELS_FIELD_DESC);
            oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, this.levels.size()));
            for (Map.Entry<String, String> entry : this.levels.entrySet()) {
                oprot.writeString(entry.getKey());
                oprot.writeString(entry.getValue());
            }
            oprot.writeMapEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldBegin(NONCE_FIELD_DESC);
        oprot.writeI64(this.nonce);
        oprot.writeFieldEnd();
        // The boolean is written only when flagged, which keeps an unset value from being read
        // back as set.
        if (this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID]) {
            oprot.writeFieldBegin(USE_MANUAL_APPROVAL_FIELD_DESC);
            oprot.writeBool(this.useManualApproval);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    public String toString() {
        // The nonce is always shown, while useManualApproval appears only when flagged, the same
        // as in write.
        StringBuffer sb = new StringBuffer("AuthParameters(");
        sb.append("levels:");
        if (this.levels == null) {
            sb.append("null");
        } else {
            sb.append(this.levels);
        }
        sb.append(", ");
        sb.append("nonce:");
        sb.append(this.nonce);
        if (this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID]) {
            sb.append(", ");
            sb.append("useManualApproval:");
            sb.append(this.useManualApproval);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Empty; read and write both call it, so any checks added here run on both paths.
     */
    public void validate() {
    }
}
