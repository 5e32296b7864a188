/*
 * Carries a Thrift struct made of a string-to-string levels map, a 64-bit cnonce and secret and
 * fingerprint strings, and serializes it through read and write on a TProtocol. The map and both
 * strings count as set when non-null, while the primitive cnonce has its own flag in
 * __isset_vector. The copy constructor builds a new HashMap from the source entries, whereas the
 * field constructor and setLevels keep the caller's map. equals and hashCode treat cnonce as
 * always present, and compareTo ranks fields in id order, first by set flag and then by value.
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

public class ReturnAuthParameters implements Serializable, Comparable {

	/**
	 * Slot in __isset_vector for the cnonce flag; a primitive long has no null to mark it unset.
	 */
	private static final int __CNONCE_ISSET_ID = 0;
	private static final TStruct STRUCT_DESC = new TStruct("ReturnAuthParameters");
	/**
	 * Ids 1 to 4 and wire types must match the case labels and type checks in read; levels goes
	 * out as a map of string keys to string values.
	 */
	private static final TField LEVELS_FIELD_DESC = new TField("levels", TType.MAP, (short)1);
	private static final TField CNONCE_FIELD_DESC = new TField("cnonce", TType.I64, (short)2);
	private static final TField SECRET_FIELD_DESC = new TField("secret", TType.STRING, (short)3);
	private static final TField FINGERPRINT_FIELD_DESC = new TField("fingerprint", TType.STRING, (short)4);

	private boolean[] __isset_vector = new boolean[1];
	public Map<String,String> levels;
	public long cnonce;
	public String secret;
	public String fingerprint;

	public ReturnAuthParameters() {
	}

	/**
	 * The levels map is stored by reference, so later changes the caller makes to it show up here.
	 */
	public ReturnAuthParameters(
		Map<String,String> levels,
		long cnonce,
		String secret,
		String fingerprint)
	{
		this();
		this.levels = levels;
		this.cnonce = cnonce;
		// Marks cnonce set even when it is 0.
		setCnonceIsSet(true);
		this.secret = secret;
		this.fingerprint = fingerprint;
	}

	/**
	 * Performs a deepcopy on <i>other</i>.
	 **/
	public ReturnAuthParameters(ReturnAuthParameters other) {
		// Separate flag array so the copy and source do not share set state.
		__isset_vector = new boolean[1];
		System.arraycopy(other.__isset_vector, 0, __isset_vector, 0, other.__isset_vector.length);
		if (other.isSetLevels()) {
			// Entries go into a new HashMap, so adding or removing entries in the copy leaves the
			// source map unchanged.
			Map<String,String> __this__levels = new HashMap<String,String>();
			for (Map.Entry<String, String> other_element : other.levels.entrySet()) {
				__this__levels.put(other_element.getKey(), other_element.getValue());
			}
			this.levels = __this__levels;
		}
		// Copied unconditionally, because a primitive holds 0 when never assigned.
		this.cnonce = other.cnonce;
		if (other.isSetSecret()) {
			this.secret = other.secret;
		}
		if (other.isSetFingerprint()) {
			this.fingerprint = other.fingerprint;
		}
	}

	public ReturnAuthParameters deepCopy() {
		return new ReturnAuthParameters(this);
	}

	/**
	 * Drops the cnonce flag along with zeroing its value, and nulls the map and strings.
	 */
	public void clear() {
		this.levels = null;
		setCnonceIsSet(false);
		this.cnonce = 0;
		this.secret = null;
		this.fingerprint = null;
	}

	/**
	 * A null map counts as zero entries instead of failing.
	 */
	public int getLevelsSize() {
		return (this.levels == null) ? 0 : this.levels.size();
	}

	/**
	 * Creates the map on first use, which also makes levels count as set; a duplicate key replaces
	 * the earlier value.
	 */
	public void putToLevels(String key, String val) {
		if (this.levels == null) {
			this.levels = new HashMap<String,String>();
		}
		this.levels.put(key, val);
	}

	public Map<String,String> getLevels() {
		return this.levels;
	}

	public void setLevels(Map<String,String> levels) {
		this.levels = levels;
	}

	public void unsetLevels() {
		this.levels = null;
	}

	// Returns true if field levels is set (has been assigned a value) and false otherwise
	public boolean isSetLevels() {
		return this.levels != null;
	}

	/**
	 * Passing true does nothing; levels becomes set only once a map is assigned.
	 */
	public void setLevelsIsSet(boolean value) {
		if (!value) {
			this.levels = null;
		}
	}

	public long getCnonce() {
		return this.cnonce;
	}

	public void setCnonce(long cnonce) {
		this.cnonce = cnonce;
		setCnonceIsSet(true);
	}

	/**
	 * Leaves the value in place; write still sends it.
	 */
	public void unsetCnonce() {
		__isset_vector[__CNONCE_ISSET_ID] = false;
	}

	// Returns true if field cnonce is set (has been assigned a value) and false otherwise
	public boolean isSetCnonce() {
		return __isset_vector[__CNONCE_ISSET_ID];
	}

	public void setCnonceIsSet(boolean value) {
		__isset_vector[__CNONCE_ISSET_ID] = value;
	}

	public String getSecret() {
		return this.secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public void unsetSecret() {
		this.secret = null;
	}

	// Returns true if field secret is set (has been assigned a value) and false otherwise
	public boolean isSetSecret() {
		return this.secret != null;
	}

	public void setSecretIsSet(boolean value) {
		if (!value) {
			this.secret = null;
		}
	}

	public String getFingerprint() {
		return this.fingerprint;
	}

	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}

	public void unsetFingerprint() {
		this.fingerprint = null;
	}

	// Returns true if field fingerprint is set (has been assigned a value) and false otherwise
	public boolean isSetFingerprint() {
		return this.fingerprint != null;
	}

	public void setFingerprintIsSet(boolean value) {
		if (!value) {
			this.fingerprint = null;
		}
	}

	@Override
	public boolean equals(Object that) {
		if (that == null)
			return false;
		if (that instanceof ReturnAuthParameters)
			return this.equals((ReturnAuthParameters)that);
		return false;
	}

	/**
	 * Field-by-field equality; unset fields match only unset fields.
	 * @param that object to compare with
	 * @return true if all fields are equal
	 **/
	public boolean equals(ReturnAuthParameters that) {
		if (that == null)
			return false;

		boolean this_present_levels = true && this.isSetLevels();
		boolean that_present_levels = true && that.isSetLevels();
		if (this_present_levels || that_present_levels) {
			if (!(this_present_levels && that_present_levels))
				return false;
			// Map equality ignores entry order, so two maps with the same pairs match.
			if (!this.levels.equals(that.levels))
				return false;
		}

		// Forced true on both sides, so the cnonce flag plays no part in equality and only the
		// values are compared.
		boolean this_present_cnonce = true;
		boolean that_present_cnonce = true;
		if (this_present_cnonce || that_present_cnonce) {
			if (!(this_present_cnonce && that_present_cnonce))
				return false;
			if (this.cnonce != that.cnonce)
				return false;
		}

		boolean this_present_secret = true && this.isSetSecret();
		boolean that_present_secret = true && that.isSetSecret();
		if (this_present_secret || that_present_secret) {
			if (!(this_present_secret && that_present_secret))
				return false;
			if (!this.secret.equals(that.secret))
				return false;
		}

		boolean this_present_fingerprint = true && this.isSetFingerprint();
		boolean that_present_fingerprint = true && that.isSetFingerprint();
		if (this_present_fingerprint || that_present_fingerprint) {
			if (!(this_present_fingerprint && that_present_fingerprint))
				return false;
			if (!this.fingerprint.equals(that.fingerprint))
				return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder();
		
		// Each presence boolean precedes its value, so an unset field hashes differently from any
		// set value.
		boolean present_levels = true && (isSetLevels());
		builder.append(present_levels);
		if (present_levels)
			builder.append(levels);

		// Always present, to agree with equals.
		boolean present_cnonce = true;
		builder.append(present_cnonce);
		if (present_cnonce)
			builder.append(cnonce);

		boolean present_secret = true && (isSetSecret());
		builder.append(present_secret);
		if (present_secret)
			builder.append(secret);

		boolean present_fingerprint = true && (isSetFingerprint());
		builder.append(present_fingerprint);
		if (present_fingerprint)
			builder.append(fingerprint);

		return builder.toHashCode();
	}

	public int compareTo(Object otherObject) {
		// otherObject must be non-null because getClass is called on it; a different class is
		// ordered by class name.
		if (!getClass().equals(otherObject.getClass())) {
			return getClass().getName().compareTo(otherObject.getClass().getName());
		}

		int lastComparison = 0;
		ReturnAuthParameters typedOther = (ReturnAuthParameters)otherObject;

		// An unset field sorts before a set one: false compared to true yields -1.
		lastComparison = Boolean.valueOf(isSetLevels()).compareTo(typedOther.isSetLevels());
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetLevels()) {
			lastComparison = TBaseHelper.compareTo(levels, typedOther.levels);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetCnonce()).compareTo(typedOther.isSetCnonce());
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetCnonce()) {
			lastComparison = TBaseHelper.compareTo(cnonce, typedOther.cnonce);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetSecret()).compareTo(typedOther.isSetSecret());
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetSecret()) {
			lastComparison = TBaseHelper.compareTo(secret, typedOther.secret);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetFingerprint()).compareTo(typedOther.isSetFingerprint());
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetFingerprint()) {
			lastComparison = TBaseHelper.compareTo(fingerprint, typedOther.fingerprint);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		return 0;
	}

	/**
	 * Reads into this object without clearing it, so fields missing from the stream keep their
	 * prior values; unrecognised ids and mismatched types are skipped until the STOP field.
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
					if (field.type == TType.MAP) {
						{
							TMap levelsMap = iprot.readMapBegin();
							// Capacity is twice the announced entry count, for example 6 for 3
							// entries; a duplicate key in the stream keeps the later value.
							this.levels = new HashMap<String,String>(2*levelsMap.size);
							for (int index = 0; index < levelsMap.size; ++index)
							{
								String key;
								String val;
								// Each entry is a key string followed by its value string, the
								// same order write uses.
								key = iprot.readString();
								val = iprot.readString();
								this.levels.put(key, val);
							}
							iprot.readMapEnd();
						}
					} else { 
						TProtocolUtil.skip(iprot, field.type);
					}
					break;
				case 2:
					if (field.type == TType.I64) {
						this.cnonce = iprot.readI64();
						// The flag is set only when an I64 cnonce is actually received.
						setCnonceIsSet(true);
					} else { 
						TProtocolUtil.skip(iprot, field.type);
					}
					break;
				case 3:
					if (field.type == TType.STRING) {
						this.secret = iprot.readString();
					} else { 
						TProtocolUtil.skip(iprot, field.type);
					}
					break;
				case 4:
					if (field.type == TType.STRING) {
						this.fingerprint = iprot.readString();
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
	 * The map and strings are sent only when non-null; cnonce is always sent, so a reader always
	 * receives field 2.
	 */
	public void write(TProtocol oprot) throws TException {
		validate();

		oprot.writeStructBegin(STRUCT_DESC);
		if (this.levels != null) {
			oprot.writeFieldBegin(LEVELS_FIELD_DESC);
			{
				// The header announces the current entry count, which must equal the number of
				// pairs written next.
				oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, this.levels.size()));
				for (Map.Entry<String, String> entry : this.levels.entrySet())
				{
					oprot.writeString(entry.getKey());
					oprot.writeString(entry.getValue());
				}
				oprot.writeMapEnd();
			}
			oprot.writeFieldEnd();
		}
		oprot.writeFieldBegin(CNONCE_FIELD_DESC);
		oprot.writeI64(this.cnonce);
		oprot.writeFieldEnd();
		if (this.secret != null) {
			oprot.writeFieldBegin(SECRET_FIELD_DESC);
			oprot.writeString(this.secret);
			oprot.writeFieldEnd();
		}
		if (this.fingerprint != null) {
			oprot.writeFieldBegin(FINGERPRINT_FIELD_DESC);
			oprot.writeString(this.fingerprint);
			oprot.writeFieldEnd();
		}
		// Terminates the struct; read's loop stops on this marker.
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}

	@Override
	public String toString() {
		// Every field is printed, with missing ones shown as null, separated by commas.
		StringBuffer sb = new StringBuffer("ReturnAuthParameters(");
		boolean wasSet = false;
		sb.append("levels:");
		if (this.levels == null) {
			sb.append("null");
		} else {
			sb.append(this.levels);
		}
		wasSet = true;
		if (wasSet) {
			sb.append(", ");
		}

		sb.append("cnonce:");
		sb.append(this.cnonce);
		wasSet = true;
		if (wasSet) {
			sb.append(", ");
		}

		sb.append("secret:");
		if (this.secret == null) {
			sb.append("null");
		} else {
			sb.append(this.secret);
		}
		wasSet = true;
		if (wasSet) {
			sb.append(", ");
		}

		sb.append("fingerprint:");
		if (this.fingerprint == null) {
			sb.append("null");
		} else {
			sb.append(this.fingerprint);
		}
		wasSet = true;
		sb.append(")");
		return sb.toString();
	}


}
