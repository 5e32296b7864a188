/*
 * Serializes a service filter to and from Thrift: an optional service id and an optional device.
 * read fills only the fields it finds with matching id and type, and write emits only non-null
 * fields, so a null field round-trips as null. equals and hashCode use both fields and allow null.
 * The device comparison goes through Device's own equals.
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
 * Thrift struct selecting services: by sid (id 1) on a device (id 2); either may be unset.
 */
public class DescriptionFilter implements Serializable {
	/**
	 * read matches by id and type; these names and ids are used only when writing.
	 */
	private static final TStruct STRUCT_DESC = new TStruct("DescriptionFilter");
	private static final TField SID_FIELD_DESC = new TField("sid", TType.STRING, (short)1);
	private static final TField DEVICE_FIELD_DESC = new TField("device", TType.STRUCT, (short)2);

	public String sid;
	public Device device;

	public DescriptionFilter() {
	}

	/**
	 * Keeps the given Device object itself, without copying it.
	 */
	public DescriptionFilter(String sid, Device device) {
		this.sid = sid;
		this.device = device;
	}

	@Override
	public boolean equals(Object that) {
		if (!(that instanceof DescriptionFilter))
			return false;
		DescriptionFilter other = (DescriptionFilter)that;
		// Null on both sides counts as equal for each field.
		return ObjectUtils.equals(sid, other.sid) && ObjectUtils.equals(device, other.device);
	}

	@Override
	public int hashCode() {
		// Appends the same two fields that equals compares.
		HashCodeBuilder builder = new HashCodeBuilder();
		builder.append(sid);
		builder.append(device);
		return builder.toHashCode();
	}

	public void read(TProtocol iprot) throws TException {
		TField field;
		iprot.readStructBegin();
		while (true)
		{
			field = iprot.readFieldBegin();
			if (field.type == TType.STOP) {
				break;
			}
			if (field.id == 1 && field.type == TType.STRING) {
				this.sid = iprot.readString();
			} else if (field.id == 2 && field.type == TType.STRUCT) {
				// A new Device is made each time field 2 is read, so a repeated field 2 replaces
				// the earlier one.
				this.device = new Device();
				this.device.read(iprot);
			} else {
				// Unknown ids and mismatched wire types are skipped.
				TProtocolUtil.skip(iprot, field.type);
			}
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
		// The device is written nested as its own struct, which Device.read parses on the other
		// side.
		if (this.device != null) {
			oprot.writeFieldBegin(DEVICE_FIELD_DESC);
			this.device.write(oprot);
			oprot.writeFieldEnd();
		}
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}

	@Override
	public String toString() {
		// A null field prints as "null", and a device prints through its own toString.
		return "DescriptionFilter(sid:" + sid + ", device:" + device + ")";
	}
}
