/*
 * Holds a Thrift struct made of a hashed secret string, a 64-bit nonce and an optional
 * verified-data string, and moves it to and from a TProtocol stream through read and write. The
 * two strings count as set when non-null. The primitive nonce keeps its own flag in
 * __isset_vector, which the constructors, setNonce, clear and read keep in step with the value.
 * equals and hashCode treat the nonce as always present, while compareTo ranks each field first by
 * its set flag and then by its value.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class AuthToken implements Serializable, Comparable {

	/**
	 * Slot in __isset_vector that records whether nonce was assigned; a primitive long cannot be
	 * null, so it needs this flag.
	 */
	private static final int __NONCE_ISSET_ID = 0;
	private static final TStruct STRUCT_DESC = new TStruct("AuthToken");
	/**
	 * Field ids 1 to 3 and wire types here must match the case labels and type checks in read, or
	 * written fields will be skipped on reading.
	 */
	private static final TField HASHED_SECRET_FIELD_DESC = new TField("hashedSecret", TType.STRING, (short)1);
	private static final TField NONCE_FIELD_DESC = new TField("nonce", TType.I64, (short)2);
	private static final TField VERIFIED_DATA_FIELD_DESC = new TField("verifiedData", TType.STRING, (short)3);

	/**
	 * One slot per primitive field; only nonce uses it.
	 */
	private boolean[] __isset_vector = new boolean[1];
	public String hashedSecret;
	public long nonce;
	public String verifiedData;

	public AuthToken() {
	}

	/**
	 * The nonce flag is raised even when nonce is 0, so compareTo treats a zero nonce passed here
	 * as set.
	 */
	public AuthToken(
		String hashedSecret,
		long nonce)
	{
		this();
		this.hashedSecret = hashedSecret;
		this.nonce = nonce;
		setNonceIsSet(true);
	}

	/**
	 * Performs a deepcopy on <i>other</i>.
	 **/
	public AuthToken(AuthToken other) {
		// A fresh array keeps the copy's flags independent of the source's flags.
		__isset_vector = new boolean[1];
		System.arraycopy(other.__isset_vector, 0, __isset_vector, 0, other.__isset_vector.length);
		if (other.isSetHashedSecret()) {
			this.hashedSecret = other.hashedSecret;
		}
		// Copied without checking the flag, because a primitive always holds some value, 0 when
		// never assigned.
		this.nonce = other.nonce;
		if (other.isSetVerifiedData()) {
			this.verifiedData = other.verifiedData;
		}
	}

	public AuthToken deepCopy() {
		return new AuthToken(this);
	}

	/**
	 * Resets every field to its unassigned state; the nonce flag drops as well as its value.
	 */
	public void clear() {
		this.hashedSecret = null;
		setNonceIsSet(false);
		this.nonce = 0;
		this.verifiedData = null;
	}

	public String getHashedSecret() {
		return this.hashedSecret;
	}

	public void setHashedSecret(String hashedSecret) {
		this.hashedSecret = hashedSecret;
	}

	public void unsetHashedSecret() {
		this.hashedSecret = null;
	}

	// Returns true if field hashedSecret is set (has been assigned a value) and false otherwise
	public boolean isSetHashedSecret() {
		return this.hashedSecret != null;
	}

	/**
	 * Passing true changes nothing; a string field becomes set only when a non-null value is
	 * assigned.
	 */
	public void setHashedSecretIsSet(boolean value) {
		if (!value) {
			this.hashedSecret = null;
		}
	}

	public long getNonce() {
		return this.nonce;
	}

	public void setNonce(long nonce) {
		this.nonce = nonce;
		setNonceIsSet(true);
	}

	/**
	 * Only the flag drops; the stored value stays and write still sends it.
	 */
	public void unsetNonce() {
		__isset_vector[__NONCE_ISSET_ID] = false;
	}

	// Returns true if field nonce is set (has been assigned a value) and false otherwise
	public boolean isSetNonce() {
		return __isset_vector[__NONCE_ISSET_ID];
	}

	public void setNonceIsSet(boolean value) {
		__isset_vector[__NONCE_ISSET_ID] = value;
	}

	public String getVerifiedData() {
		return this.verifiedData;
	}

	public void setVerifiedData(String verifiedData) {
		this.verifiedData = verifiedData;
	}

	public void unsetVerifiedData() {
		this.verifiedData = null;
	}

	// Returns true if field verifiedData is set (has been assigned a value) and false otherwise
	public boolean isSetVerifiedData() {
		return this.verifiedData != null;
	}

	public void setVerifiedDataIsSet(boolean value) {
		if (!value) {
			this.verifiedData = null;
		}
	}

	@Override
	public boolean equals(Object that) {
		if (that == null)
			return false;
		if (that instanceof AuthToken)
			return this.equals((AuthToken)that);
		return false;
	}

	/**
	 * Field-by-field equality; unset fields match only unset fields.
	 * @param that object to compare with
	 * @return true if all fields are equal
	 **/
	public boolean equals(AuthToken that) {
		if (that == null)
			return false;

		// The leading true has no effect; the result is just the set test.
		boolean this_present_hashedSecret = true && this.isSetHashedSecret();
		boolean that_present_hashedSecret = true && that.isSetHashedSecret();
		if (this_present_hashedSecret || that_present_hashedSecret) {
			if (!(this_present_hashedSecret && that_present_hashedSecret))
				return false;
			if (!this.hashedSecret.equals(that.hashedSecret))
				return false;
		}

		// Both sides count as present whatever their flags say, so a token whose nonce was unset
		// still equals one with a set nonce of the same value.
		boolean this_present_nonce = true;
		boolean that_present_nonce = true;
		if (this_present_nonce || that_present_nonce) {
			if (!(this_present_nonce && that_present_nonce))
				return false;
			if (this.nonce != that.nonce)
				return false;
		}

		boolean this_present_verifiedData = true && this.isSetVerifiedData();
		boolean that_present_verifiedData = true && that.isSetVerifiedData();
		if (this_present_verifiedData || that_present_verifiedData) {
			if (!(this_present_verifiedData && that_present_verifiedData))
				return false;
			if (!this.verifiedData.equals(that.verifiedData))
				return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder();
		
		// The presence boolean is appended before the value, so an unset string and any set string
		// feed different inputs to the builder.
		boolean present_hashedSecret = true && (isSetHashedSecret());
		builder.append(present_hashedSecret);
		if (present_hashedSecret)
			builder.append(hashedSecret);

		// Always true, which keeps hashCode consistent with equals, since both ignore the nonce
		// flag.
		boolean present_nonce = true;
		builder.append(present_nonce);
		if (present_nonce)
			builder.append(nonce);

		boolean present_verifiedData = true && (isSetVerifiedData());
		builder.append(present_verifiedData);
		if (present_verifiedData)
			builder.append(verifiedData);

		return builder.toHashCode();
	}

	@Override
	public int compareTo(Object otherObject) {
		// otherObject must be non-null, because getClass is called on it; objects of another class
		// are ordered by class name.
		if (!getClass().equals(otherObject.getClass())) {
			return getClass().getName().compareTo(otherObject.getClass().getName());
		}

		int lastComparison = 0;
		AuthToken typedOther = (AuthToken)otherObject;

		// Unset sorts before set: with this unset and the other set, Boolean false compared to
		// true gives -1, so this token comes first.
		lastComparison = Boolean.valueOf(isSetHashedSecret()).compareTo(typedOther.isSetHashedSecret());
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetHashedSecret()) {
			lastComparison = TBaseHelper.compareTo(hashedSecret, typedOther.hashedSecret);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetNonce()).compareTo(typedOther.isSetNonce());
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetNonce()) {
			lastComparison = TBaseHelper.compareTo(nonce, typedOther.nonce);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetVerifiedData()).compareTo(typedOther.isSetVerifiedData());
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetVerifiedData()) {
			lastComparison = TBaseHelper.compareTo(verifiedData, typedOther.verifiedData);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		return 0;
	}

	/**
	 * Fills this object in place without clearing it first, so any field absent from the stream
	 * keeps its earlier value; unknown field ids are skipped and the loop ends at the STOP field.
	 */
	public void read(TProtocol iprot) throws TException {
		TField field;
		iprot.readStructBegin();
		while (true)
		{
			field = iprot.readFieldBegin();
			if (field.type == TType.STOP) { 
				break;
			}
			switch (field.id) {
				case 1:
					// A known id with an unexpected type is skipped instead of raising an error,
					// leaving the field unchanged.
					if (field.type == TType.STRING) {
						this.hashedSecret = iprot.readString();
					} else { 
						TProtocolUtil.skip(iprot, field.type);
					}
					break;
				case 2:
					if (field.type == TType.I64) {
						this.nonce = iprot.readI64();
						// The flag is raised only when an I64 nonce actually arrives.
						setNonceIsSet(true);
					} else { 
						TProtocolUtil.skip(iprot, field.type);
					}
					break;
				case 3:
					if (field.type == TType.STRING) {
						this.verifiedData = iprot.readString();
					} else { 
						TProtocolUtil.skip(iprot, field.type);
					}
					break;
				default:
					TProtocolUtil.skip(iprot, field.type);
					break;
			}
			iprot.readFieldEnd();
		}
		iprot.readStructEnd();

		validate();
	}

	public void validate() {
	}

	/**
	 * The strings are written only when non-null, but the nonce is written on every call whatever
	 * its flag, so a reader always gets field 2.
	 */
	public void write(TProtocol oprot) throws TException {
		validate();

		oprot.writeStructBegin(STRUCT_DESC);
		if (this.hashedSecret != null) {
			oprot.writeFieldBegin(HASHED_SECRET_FIELD_DESC);
			oprot.writeString(this.hashedSecret);
			oprot.writeFieldEnd();
		}
		oprot.writeFieldBegin(NONCE_FIELD_DESC);
		oprot.writeI64(this.nonce);
		oprot.writeFieldEnd();
		if (this.verifiedData != null) {
			if (this.verifiedData != null) {
				oprot.writeFieldBegin(VERIFIED_DATA_FIELD_DESC);
				oprot.writeString(this.verifiedData);
				oprot.writeFieldEnd();
			}
		}
		// The STOP marker is what ends the field loop in read.
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}

	@Override
	public String toString() {
		// hashedSecret is always printed, as null when missing, while verifiedData appears only
		// when non-null.
		StringBuffer sb = new StringBuffer("AuthToken(");
		boolean wasSet = false;
		sb.append("hashedSecret:");
		if (this.hashedSecret == null) {
			sb.append("null");
		} else {
			sb.append(this.hashedSecret);
		}
		wasSet = true;
		if (wasSet) {
			sb.append(", ");
		}

		sb.append("nonce:");
		sb.append(this.nonce);
		wasSet = true;
		if (this.verifiedData != null) {
			wasSet = true;
			if (wasSet) {
				sb.append(", ");
			}

			sb.append("verifiedData:");
			if (this.verifiedData == null) {
				sb.append("null");
			} else {
				sb.append(this.verifiedData);
			}
			wasSet = true;
		}
		sb.append(")");
		return sb.toString();
	}


}
