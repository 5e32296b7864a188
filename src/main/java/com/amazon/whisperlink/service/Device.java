/*
 * Holds one device record and moves it to and from a Thrift protocol. read takes fields in any
 * order until STOP, and write emits them in id order before STOP; Route encodes each map value.
 * equals and hashCode use the same five fields, so they stay consistent.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift struct describing a device: uuid (id 1), friendlyName (id 2), deviceType (id 3), routes
 * by channel id (id 4) and accountHint (id 5). Strings and routes count as set when non-null;
 * deviceType is always written.
 */
public class Device implements Serializable {
	/**
	 * write uses these descriptors for the field headers; each name, wire type and id must match
	 * the checks in read, or a peer skips the field.
	 */
	private static final TStruct STRUCT_DESC = new TStruct("Device");
	private static final TField UUID_FIELD_DESC = new TField("uuid", TType.STRING, (short)1);
	private static final TField FRIENDLY_NAME_FIELD_DESC = new TField("friendlyName", TType.STRING, (short)2);
	private static final TField DEVICE_TYPE_FIELD_DESC = new TField("deviceType", TType.I32, (short)3);
	private static final TField ROUTES_FIELD_DESC = new TField("routes", TType.MAP, (short)4);
	private static final TField ACCOUNT_HINT_FIELD_DESC = new TField("accountHint", TType.STRING, (short)5);

	public String uuid;
	public String friendlyName;
	/**
	 * A primitive has no unset state, so it is 0 when never assigned or read.
	 */
	public int deviceType;
	public Map<String,Route> routes;
	public String accountHint;

	public Device() {
	}

	/**
	 * Copies <i>other</i>, with a map of its routes of its own.
	 **/
	public Device(Device other) {
		// Strings are immutable, so sharing them with other is harmless.
		this.uuid = other.uuid;
		this.friendlyName = other.friendlyName;
		this.deviceType = other.deviceType;
		if (other.isSetRoutes()) {
			// The new map holds the same Route objects as other. Adding or removing keys on one
			// copy leaves the other alone, but changing a Route shows in both. A null map stays
			// null.
			this.routes = new HashMap<String,Route>(other.routes);
		}
		this.accountHint = other.accountHint;
	}

	public String getUuid() {
		return this.uuid;
	}

	public String getFriendlyName() {
		return this.friendlyName;
	}

	public int getDeviceType() {
		return this.deviceType;
	}

	public Map<String,Route> getRoutes() {
		return this.routes;
	}

	public String getAccountHint() {
		return this.accountHint;
	}

	public boolean isSetRoutes() {
		return this.routes != null;
	}

	@Override
	public boolean equals(Object that) {
		if (!(that instanceof Device))
			return false;
		Device other = (Device)that;
		// ObjectUtils.equals is null-safe, so two null fields compare equal. routes uses map
		// equality, which compares values with Route.equals.
		return ObjectUtils.equals(uuid, other.uuid) && ObjectUtils.equals(friendlyName, other.friendlyName)
				&& deviceType == other.deviceType && ObjectUtils.equals(routes, other.routes)
				&& ObjectUtils.equals(accountHint, other.accountHint);
	}

	@Override
	public int hashCode() {
		// Appends exactly the fields equals compares, so equal devices get equal hashes.
		HashCodeBuilder builder = new HashCodeBuilder();
		builder.append(uuid);
		builder.append(friendlyName);
		builder.append(deviceType);
		builder.append(routes);
		builder.append(accountHint);
		return builder.toHashCode();
	}

	public void read(TProtocol iprot) throws TException {
		TField field;
		iprot.readStructBegin();
		// Fields that are absent from the input keep whatever value this object already held,
		// because nothing is reset first.
		while (true)
		{
			field = iprot.readFieldBegin();
			if (field.type == TType.STOP) {
				break;
			}
			if (field.id == 1 && field.type == TType.STRING) {
				this.uuid = iprot.readString();
			} else if (field.id == 2 && field.type == TType.STRING) {
				this.friendlyName = iprot.readString();
			} else if (field.id == 3 && field.type == TType.I32) {
				this.deviceType = iprot.readI32();
			} else if (field.id == 4 && field.type == TType.MAP) {
				TMap routesMap = iprot.readMapBegin();
				// With a capacity of twice the entry count, the default 0.75 load factor never
				// forces a resize. For 3 routes the capacity is 6, which holds up to 4.5 entries.
				this.routes = new HashMap<String,Route>(2*routesMap.size);
				for (int index = 0; index < routesMap.size; ++index)
				{
					// Each entry is a key string followed by a Route struct. A repeated key keeps
					// the last value.
					String key = iprot.readString();
					Route val = new Route();
					val.read(iprot);
					this.routes.put(key, val);
				}
				iprot.readMapEnd();
			} else if (field.id == 5 && field.type == TType.STRING) {
				this.accountHint = iprot.readString();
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
		if (this.uuid != null) {
			oprot.writeFieldBegin(UUID_FIELD_DESC);
			oprot.writeString(this.uuid);
			oprot.writeFieldEnd();
		}
		if (this.friendlyName != null) {
			oprot.writeFieldBegin(FRIENDLY_NAME_FIELD_DESC);
			oprot.writeString(this.friendlyName);
			oprot.writeFieldEnd();
		}
		// deviceType is written even when 0, unlike the null-checked fields.
		oprot.writeFieldBegin(DEVICE_TYPE_FIELD_DESC);
		oprot.writeI32(this.deviceType);
		oprot.writeFieldEnd();
		if (this.routes != null) {
			oprot.writeFieldBegin(ROUTES_FIELD_DESC);
			// The header states the key type, the value type and the count before the entries, so
			// the reader knows how many pairs follow.
			oprot.writeMapBegin(new TMap(TType.STRING, TType.STRUCT, this.routes.size()));
			for (Map.Entry<String, Route> entry : this.routes.entrySet())
			{
				oprot.writeString(entry.getKey());
				entry.getValue().write(oprot);
			}
			oprot.writeMapEnd();
			oprot.writeFieldEnd();
		}
		if (this.accountHint != null) {
			oprot.writeFieldBegin(ACCOUNT_HINT_FIELD_DESC);
			oprot.writeString(this.accountHint);
			oprot.writeFieldEnd();
		}
		// read's loop ends only at this STOP marker.
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}

	@Override
	public String toString() {
		return "Device(uuid:" + uuid + ", friendlyName:" + friendlyName + ", deviceType:" + deviceType
				+ ", routes:" + routes + ", accountHint:" + accountHint + ")";
	}
}
