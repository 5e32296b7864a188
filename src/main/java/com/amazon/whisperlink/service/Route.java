/*
 * Holds one route record and moves it to and from a Thrift protocol. Strings count as present when
 * non-null. The two int ports keep presence bits instead, and the setters, read, write, equals,
 * hashCode and toString all consult those bits. read goes through the setters, so a port taken
 * from the wire is written out again by write.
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
 * Thrift struct: how to reach a device on one channel. ipv4 (id 1), hardwareAddr (id 2),
 * unsecurePort (id 3) and securePort (id 4), all optional; the ports track presence in
 * __isset_vector and are written only when set.
 */
public class Route implements Serializable {
	/**
	 * These are indices into __isset_vector, one per port field.
	 */
	private static final int __UNSECUREPORT_ISSET_ID = 0;
	private static final int __SECUREPORT_ISSET_ID = 1;
	private static final TStruct STRUCT_DESC = new TStruct("Route");
	private static final TField IPV4_FIELD_DESC = new TField("ipv4", TType.STRING, (short)1);
	private static final TField HARDWARE_ADDR_FIELD_DESC = new TField("hardwareAddr", TType.STRING, (short)2);
	private static final TField UNSECURE_PORT_FIELD_DESC = new TField("unsecurePort", TType.I32, (short)3);
	private static final TField SECURE_PORT_FIELD_DESC = new TField("securePort", TType.I32, (short)4);

	/**
	 * An int cannot be null, so these bits record whether a port was given. Both stay false until
	 * a setter or read assigns the port.
	 */
	private boolean[] __isset_vector = new boolean[2];
	public String ipv4;
	public String hardwareAddr;
	public int unsecurePort;
	public int securePort;

	public Route() {
	}

	public String getIpv4() {
		return this.ipv4;
	}

	public void setIpv4(String ipv4) {
		this.ipv4 = ipv4;
	}

	public boolean isSetIpv4() {
		return this.ipv4 != null;
	}

	public String getHardwareAddr() {
		return this.hardwareAddr;
	}

	public void setHardwareAddr(String hardwareAddr) {
		this.hardwareAddr = hardwareAddr;
	}

	public boolean isSetHardwareAddr() {
		return this.hardwareAddr != null;
	}

	public int getUnsecurePort() {
		return this.unsecurePort;
	}

	public void setUnsecurePort(int unsecurePort) {
		this.unsecurePort = unsecurePort;
		// The presence bit is set here, and no method ever clears it.
		__isset_vector[__UNSECUREPORT_ISSET_ID] = true;
	}

	public boolean isSetUnsecurePort() {
		return __isset_vector[__UNSECUREPORT_ISSET_ID];
	}

	public int getSecurePort() {
		return this.securePort;
	}

	public void setSecurePort(int securePort) {
		this.securePort = securePort;
		__isset_vector[__SECUREPORT_ISSET_ID] = true;
	}

	public boolean isSetSecurePort() {
		return __isset_vector[__SECUREPORT_ISSET_ID];
	}

	@Override
	public boolean equals(Object that) {
		if (!(that instanceof Route))
			return false;
		Route other = (Route)that;
		// Presence is compared as well as the value. A route with unsecurePort never set differs
		// from one set to 0, although both ports read 0.
		return ObjectUtils.equals(ipv4, other.ipv4) && ObjectUtils.equals(hardwareAddr, other.hardwareAddr)
				&& isSetUnsecurePort() == other.isSetUnsecurePort() && unsecurePort == other.unsecurePort
				&& isSetSecurePort() == other.isSetSecurePort() && securePort == other.securePort;
	}

	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder();
		builder.append(ipv4);
		builder.append(hardwareAddr);
		// The presence bits are included, as in equals, so routes that equals tells apart usually
		// hash apart.
		builder.append(isSetUnsecurePort());
		builder.append(unsecurePort);
		builder.append(isSetSecurePort());
		builder.append(securePort);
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
				this.ipv4 = iprot.readString();
			} else if (field.id == 2 && field.type == TType.STRING) {
				this.hardwareAddr = iprot.readString();
			} else if (field.id == 3 && field.type == TType.I32) {
				// Going through the setter marks the port as present, so write will emit it.
				setUnsecurePort(iprot.readI32());
			} else if (field.id == 4 && field.type == TType.I32) {
				setSecurePort(iprot.readI32());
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
		if (this.ipv4 != null) {
			oprot.writeFieldBegin(IPV4_FIELD_DESC);
			oprot.writeString(this.ipv4);
			oprot.writeFieldEnd();
		}
		if (this.hardwareAddr != null) {
			oprot.writeFieldBegin(HARDWARE_ADDR_FIELD_DESC);
			oprot.writeString(this.hardwareAddr);
			oprot.writeFieldEnd();
		}
		// Ports without a presence bit are left off the wire, so the reader keeps its own default.
		if (isSetUnsecurePort()) {
			oprot.writeFieldBegin(UNSECURE_PORT_FIELD_DESC);
			oprot.writeI32(this.unsecurePort);
			oprot.writeFieldEnd();
		}
		if (isSetSecurePort()) {
			oprot.writeFieldBegin(SECURE_PORT_FIELD_DESC);
			oprot.writeI32(this.securePort);
			oprot.writeFieldEnd();
		}
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}

	@Override
	public String toString() {
		// Unset ports are omitted, while null strings print as null.
		return "Route(ipv4:" + ipv4 + ", hardwareAddr:" + hardwareAddr
				+ (isSetUnsecurePort() ? ", unsecurePort:" + unsecurePort : "")
				+ (isSetSecurePort() ? ", securePort:" + securePort : "") + ")";
	}
}
