/*
 * Serializes a service description to and from Thrift and gives value equality over it. read loops
 * over fields until STOP, keeps those whose id and wire type both match, and skips the rest. write
 * emits the fields in id order. Only the two version fields carry set flags, so an unset version
 * and a version set to 0 differ in equals, hashCode, toString and on the wire. A 0 in accessLevel,
 * security or flags cannot be told apart from an absent field, because those three are always
 * written.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift struct describing a service: sid (id 1), accessLevel (id 2, an AccessLevel value),
 * security (id 3, Security bits), flags (id 4, Flags bits), version (id 5) and
 * minSupportedVersion (id 6). The two versions track presence in __isset_vector and are written
 * only when set; the int fields are always written.
 */
public class Description implements Serializable {
	/**
	 * Indexes into __isset_vector, one slot for each optional short field.
	 */
	private static final int __VERSION_ISSET_ID = 0;
	private static final int __MINSUPPORTEDVERSION_ISSET_ID = 1;
	/**
	 * read matches fields only by id and type; the names given here appear only on the write side.
	 */
	private static final TStruct STRUCT_DESC = new TStruct("Description");
	private static final TField SID_FIELD_DESC = new TField("sid", TType.STRING, (short)1);
	private static final TField ACCESS_LEVEL_FIELD_DESC = new TField("accessLevel", TType.I32, (short)2);
	private static final TField SECURITY_FIELD_DESC = new TField("security", TType.I32, (short)3);
	private static final TField FLAGS_FIELD_DESC = new TField("flags", TType.I32, (short)4);
	private static final TField VERSION_FIELD_DESC = new TField("version", TType.I16, (short)5);
	private static final TField MIN_SUPPORTED_VERSION_FIELD_DESC = new TField("minSupportedVersion", TType.I16, (short)6);

	/**
	 * A slot is turned on only by its setter, which read also calls; nothing here turns a slot
	 * off.
	 */
	private boolean[] __isset_vector = new boolean[2];
	/**
	 * When null, sid is not written, and reading the struct back leaves it null.
	 */
	public String sid;
	public int accessLevel;
	public int security;
	public int flags;
	/**
	 * 0 until set; isSetVersion tells an unset 0 from a version set to 0.
	 */
	public short version;
	public short minSupportedVersion;

	public Description() {
	}

	public String getSid() {
		return this.sid;
	}

	public int getAccessLevel() {
		return this.accessLevel;
	}

	public short getVersion() {
		return this.version;
	}

	public void setVersion(short version) {
		this.version = version;
		__isset_vector[__VERSION_ISSET_ID] = true;
	}

	public boolean isSetVersion() {
		return __isset_vector[__VERSION_ISSET_ID];
	}

	public void setMinSupportedVersion(short minSupportedVersion) {
		this.minSupportedVersion = minSupportedVersion;
		__isset_vector[__MINSUPPORTEDVERSION_ISSET_ID] = true;
	}

	public boolean isSetMinSupportedVersion() {
		return __isset_vector[__MINSUPPORTEDVERSION_ISSET_ID];
	}

	@Override
	public boolean equals(Object that) {
		// instanceof also gives false for null.
		if (!(that instanceof Description))
			return false;
		Description other = (Description)that;
		// ObjectUtils.equals lets sid be null on either side; version values are compared even
		// when unset.
		return ObjectUtils.equals(sid, other.sid) && accessLevel == other.accessLevel && security == other.security
				&& flags == other.flags && isSetVersion() == other.isSetVersion() && version == other.version
				&& isSetMinSupportedVersion() == other.isSetMinSupportedVersion()
				&& minSupportedVersion == other.minSupportedVersion;
	}

	@Override
	public int hashCode() {
		// Appends the same fields in the same order that equals compares, so equal objects hash
		// alike.
		HashCodeBuilder builder = new HashCodeBuilder();
		builder.append(sid);
		builder.append(accessLevel);
		builder.append(security);
		builder.append(flags);
		builder.append(isSetVersion());
		builder.append(version);
		builder.append(isSetMinSupportedVersion());
		builder.append(minSupportedVersion);
		return builder.toHashCode();
	}

	public void read(TProtocol iprot) throws TException {
		TField field;
		iprot.readStructBegin();
		while (true)
		{
			field = iprot.readFieldBegin();
			// The STOP marker written by write ends the loop.
			if (field.type == TType.STOP) {
				break;
			}
			if (field.id == 1 && field.type == TType.STRING) {
				this.sid = iprot.readString();
			} else if (field.id == 2 && field.type == TType.I32) {
				this.accessLevel = iprot.readI32();
			} else if (field.id == 3 && field.type == TType.I32) {
				this.security = iprot.readI32();
			} else if (field.id == 4 && field.type == TType.I32) {
				this.flags = iprot.readI32();
			} else if (field.id == 5 && field.type == TType.I16) {
				// The setter is used so the set flag is turned on too.
				setVersion(iprot.readI16());
			} else if (field.id == 6 && field.type == TType.I16) {
				setMinSupportedVersion(iprot.readI16());
			} else {
				// Unknown ids and mismatched wire types are skipped.
				TProtocolUtil.skip(iprot, field.type);
			}
			// Runs for skipped fields too, so the protocol stays aligned.
			iprot.readFieldEnd();
		}
		iprot.readStructEnd();
	}

	public void write(TProtocol oprot) throws TException {
		oprot.writeStructBegin(STRUCT_DESC);
		if (this.sid != null) {
			oprot.writeFieldBegin(SID_FIELD_DESC);
			oprot.writeString(this.sid);
			oprot.writeFieldEnd();
		}
		// Written even when 0, so the peer always receives a value.
		oprot.writeFieldBegin(ACCESS_LEVEL_FIELD_DESC);
		oprot.writeI32(this.accessLevel);
		oprot.writeFieldEnd();
		oprot.writeFieldBegin(SECURITY_FIELD_DESC);
		oprot.writeI32(this.security);
		oprot.writeFieldEnd();
		oprot.writeFieldBegin(FLAGS_FIELD_DESC);
		oprot.writeI32(this.flags);
		oprot.writeFieldEnd();
		if (isSetVersion()) {
			oprot.writeFieldBegin(VERSION_FIELD_DESC);
			oprot.writeI16(this.version);
			oprot.writeFieldEnd();
		}
		if (isSetMinSupportedVersion()) {
			oprot.writeFieldBegin(MIN_SUPPORTED_VERSION_FIELD_DESC);
			oprot.writeI16(this.minSupportedVersion);
			oprot.writeFieldEnd();
		}
		// The STOP marker is what read's loop waits for.
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}

	@Override
	public String toString() {
		// Unset version fields are left out instead of printed as 0.
		return "Description(sid:" + sid + ", accessLevel:" + accessLevel + ", security:" + security
				+ ", flags:" + flags + (isSetVersion() ? ", version:" + version : "")
				+ (isSetMinSupportedVersion() ? ", minSupportedVersion:" + minSupportedVersion : "") + ")";
	}
}
