/*
 * Holds the outcome of an authorize call as a Thrift struct: a result code in field 1 and an
 * integer currentHighLevel in field 2. read and write convert it to and from a TProtocol stream.
 * The code counts as present when its reference is non-null. currentHighLevel is a primitive, so
 * its presence is kept in a one-slot flag array that the constructors, setters, clear, read and
 * compareTo all share. compareTo orders by presence before value, while equals and hashCode look
 * only at the code and the number.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class AuthResult implements Serializable, Comparable {
    private static final TField RESULT_FIELD_DESC = new TField("result", TType.I32, (short) 1);
    private static final TField CURRENT_HIGH_LEVEL_FIELD_DESC = new TField("currentHighLevel", TType.I32, (short) 2);
    /**
     * Index of currentHighLevel's flag in __isset_vector; one slot is enough because result marks
     * its presence by being non-null.
     */
    private static final int __CURRENTHIGHLEVEL_ISSET_ID = 0;
    private boolean[] __isset_vector;
    public int currentHighLevel;
    public AuthResultCode result;

    public AuthResult() {
        this.__isset_vector = new boolean[1];
    }

    /**
     * Copies the presence flag along with the values; result can be shared, because each
     * AuthResultCode value has exactly one instance.
     */
    public AuthResult(AuthResult other) {
        this.__isset_vector = new boolean[1];
        System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
        if (other.result != null) {
            this.result = other.result;
        }
        this.currentHighLevel = other.currentHighLevel;
    }

    /**
     * A null result leaves the code unset, but currentHighLevel is always marked set, even when it
     * is 0.
     */
    public AuthResult(AuthResultCode result, int currentHighLevel) {
        this();
        this.result = result;
        this.currentHighLevel = currentHighLevel;
        setCurrentHighLevelIsSet(true);
    }

    public AuthResult deepCopy() {
        return new AuthResult(this);
    }

    /**
     * Returns the object to the no-argument constructor's state: no code, level 0 and its flag
     * cleared.
     */
    public void clear() {
        this.result = null;
        setCurrentHighLevelIsSet(false);
        this.currentHighLevel = 0;
    }

    public AuthResultCode getResult() {
        return this.result;
    }

    public void setResult(AuthResultCode result) {
        this.result = result;
    }

    public void unsetResult() {
        this.result = null;
    }

    public boolean isSetResult() {
        return this.result != null;
    }

    /**
     * Passing true changes nothing, since a code counts as set only while a non-null one is
     * stored.
     */
    public void setResultIsSet(boolean value) {
        if (!value) {
            this.result = null;
        }
    }

    public int getCurrentHighLevel() {
        return this.currentHighLevel;
    }

    public void setCurrentHighLevel(int currentHighLevel) {
        this.currentHighLevel = currentHighLevel;
        setCurrentHighLevelIsSet(true);
    }

    /**
     * Only the flag is cleared; the stored number stays, getCurrentHighLevel still returns it and
     * write still sends it.
     */
    public void unsetCurrentHighLevel() {
        this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID] = false;
    }

    public boolean isSetCurrentHighLevel() {
        return this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID];
    }

    public void setCurrentHighLevelIsSet(boolean value) {
        this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID] = value;
    }

    public boolean equals(Object that) {
        if (that != null && (that instanceof AuthResult)) {
            return equals((AuthResult) that);
        }
        return false;
    }

    /**
     * Two codes match only when both are null or both are the same constant; currentHighLevel is
     * compared by value alone, so its set flag plays no part here.
     */
    public boolean equals(AuthResult that) {
        if (that == null) {
            return false;
        }

        boolean this_present_result = this.result != null;
        boolean that_present_result = that.result != null;
        if ((this_present_result || that_present_result) && (!this_present_result || !that_present_result || !this.result.equals(that.result))) {
            return false;
        }

        return this.currentHighLevel == that.currentHighLevel;
    }

    /**
     * Follows equals: the code contributes its presence and its integer value, and the constant
     * true takes the place of currentHighLevel's flag, so equal objects always hash alike.
     */
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();

        boolean present_result = this.result != null;
        builder.append(present_result);
        if (present_result) {
            builder.append(this.result.getValue());
        }

        builder.append(true);
        builder.append(this.currentHighLevel);

        return builder.toHashCode();
    }

    /**
     * Orders by class name when the types differ, then by code presence with absent before
     * present, then by the code, then by currentHighLevel's flag and value; a null argument throws
     * NullPointerException at getClass. For example, two objects with no code and level 0, one
     * flagged and one not, are equal under equals but not under compareTo.
     */
    public int compareTo(Object other) {
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        AuthResult typedOther = (AuthResult) other;
        boolean this_present_result = this.result != null;
        boolean that_present_result = typedOther.result != null;
        int lastComparison = TBaseHelper.compareTo(this_present_result, that_present_result);
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this_present_result) {
            lastComparison = TBaseHelper.compareTo(this.result, typedOther.result);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }

        lastComparison = TBaseHelper.compareTo(this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID], typedOther.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID]);
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID]) {
            lastComparison = TBaseHelper.compareTo(this.currentHighLevel, typedOther.currentHighLevel);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    /**
     * Fields are taken in any order until STOP; an unexpected id or type is skipped, and a
     * repeated field overwrites the earlier one. An i32 that matches no code, such as 9, leaves
     * result null through findByValue.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                iprot.readStructEnd();
                validate();
                return;
            }
            switch (field.id) {
                case 1:
                    if (field.type == TType.I32) {
                        this.result = AuthResultCode.findByValue(iprot.readI32());
                        break;
                    }
                    TProtocolUtil.skip(iprot, field.type);
                    break;
                case 2:
                    if (field.type == TType.I32) {
                        this.currentHighLevel = iprot.readI32();
                        setCurrentHighLevelIsSet(true);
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

    /**
     * The code is written only when non-null, but currentHighLevel is written every time whatever
     * its flag, so a reader of the output always sees it as set.
     */
    public void write(TProtocol oprot) throws TException {
        validate();
        oprot.writeStructBegin(new TStruct("AuthResult"));
        if (this.result != null) {
            oprot.writeFieldBegin(RESULT_FIELD_DESC);
            oprot.writeI32(this.result.getValue());
            oprot.writeFieldEnd();
        }
        oprot.writeFieldBegin(CURRENT_HIGH_LEVEL_FIELD_DESC);
        oprot.writeI32(this.currentHighLevel);
        oprot.writeFieldEnd();
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("AuthResult(");
        sb.append("result:");
        if (this.result == null) {
            sb.append("null");
        } else {
            sb.append(this.result);
        }
        sb.append(", ");
        sb.append("currentHighLevel:").append(this.currentHighLevel);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Checks nothing, so read and write accept objects with either field missing.
     */
    public void validate() {
    }
}
