/*
 * Carries one remote call, authDevice, between devices over Apache Thrift. Client packs the two
 * arguments into an authDevice_args struct inside a CALL message, flushes, and reads back an
 * authDevice_result that carries the ReturnAuthParameters. Processor does the reverse on the
 * serving side: it decodes the args, calls the Iface implementation and writes the reply with the
 * caller's sequence id. The args and result classes encode the structs, writing only non-null
 * fields and skipping unknown or mistyped fields when reading.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift service for the WhisperLink auth daemon.
 */
public class AuthDaemonExternal {

  /**
   * Authenticate the other device with the given parameters.
   */
  public interface Iface {

    public ReturnAuthParameters authDevice(AuthParameters params, Device otherDevice) throws TException;

  }

  public static class Client implements TServiceClient, Iface  {
    /**
     * Builds clients; the single-protocol form uses the same protocol for reading and writing.
     */
    public static class Factory implements TServiceClientFactory<Client> {
      public Factory() {}
      public Client getClient(TProtocol prot) {
        return new Client(prot, prot);
      }
      public Client getClient(TProtocol iprot, TProtocol oprot) {
        return new Client(iprot, oprot);
      }
    }

    public Client(TProtocol iprot, TProtocol oprot)
    {
      iprot_ = iprot;
      oprot_ = oprot;
    }

    protected TProtocol iprot_;
    protected TProtocol oprot_;

    /**
     * Sequence counter, incremented before each call so the first call sends 1; replies must echo
     * it.
     */
    protected int seqid_;

    public TProtocol getInputProtocol()
    {
      return this.iprot_;
    }
    public TProtocol getOutputProtocol()
    {
      return this.oprot_;
    }
    /**
     * Blocking round trip: the request is written and flushed before anything is read. A
     * TApplicationException sent by the server is read and rethrown, a reply with a different
     * sequence id throws BAD_SEQUENCE_ID, and a reply with no success field throws MISSING_RESULT,
     * so null is never returned.
     */
    public ReturnAuthParameters authDevice(AuthParameters params, Device otherDevice) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("authDevice", TMessageType.CALL, ++seqid_));
      authDevice_args args = new authDevice_args(params, otherDevice);
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();

      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      if (msg.seqid != seqid_) {
        throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "authDevice failed: out of sequence response");
      }
      authDevice_result result = new authDevice_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      if (result.success != null) {
        return result.success;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "authDevice failed: unknown result");
    }

  }
  public static class Processor<I extends Iface> implements TProcessor {
    private I iface_;
    public Processor(I iface)
    {
      iface_ = iface;
    }

    public boolean process(TProtocol in, TProtocol out) throws TException
    {
      return process(in, out, null);
    }

    /**
     * Handles one message per call; msg may be passed in when the caller has already read the
     * header, and otherwise it is read here.
     */
    public boolean process(TProtocol in, TProtocol out, TMessage msg) throws TException
    {
      if (msg == null) {
        msg = in.readMessageBegin();
      }
      int seqid = msg.seqid;

      try {

        // Only authDevice is dispatched; exceptions from the implementation other than
        // TProtocolException propagate without a reply.
        if (msg.name.equals("authDevice")) {
          authDevice_args args = new authDevice_args();
          args.read(in);
          in.readMessageEnd();
          authDevice_result result = new authDevice_result();
          result.success = iface_.authDevice(args.params, args.otherDevice);
          out.writeMessageBegin(new TMessage("authDevice", TMessageType.REPLY, seqid));
          result.write(out);
          out.writeMessageEnd();
          out.getTransport().flush();
          return true;

        } else {
          // For an unknown method the argument struct is skipped so the input stays aligned for
          // the next message, and an UNKNOWN_METHOD exception is returned with the caller's
          // sequence id. true still signals that the message was consumed.
          TProtocolUtil.skip(in, TType.STRUCT);
          in.readMessageEnd();
          TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'");
          out.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
          x.write(out);
          out.writeMessageEnd();
          out.getTransport().flush();
          return true;

        }

      } catch (TProtocolException e) {
        // A decoding failure is answered with a PROTOCOL_ERROR exception and false is returned.
        in.readMessageEnd();
        TApplicationException x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
        TMessage m = new TMessage(msg.name, TMessageType.EXCEPTION, seqid);
        out.writeMessageBegin(m);
        x.write(out);
        out.writeMessageEnd();
        out.getTransport().flush();
        return false;
      }

    }
  }
  
  /**
   * Wire form of the arguments: params is field 1 and otherDevice is field 2, both structs.
   */
  public static final class authDevice_args implements Serializable{
    public AuthParameters params;
    public Device otherDevice;

    public authDevice_args() {
    }

    public authDevice_args(AuthParameters params, Device otherDevice) {
      this.params=params;
      this.otherDevice=otherDevice;
    }

    private static final TField PARAMS_FIELD_DESC = new TField("params", TType.STRUCT, (short)1);
    private static final TField OTHER_DEVICE_FIELD_DESC = new TField("otherDevice", TType.STRUCT, (short)2);

    public final void read(TProtocol iprot) throws TException
    {
      TField __field;
      iprot.readStructBegin();
      while (true)
      {
        __field = iprot.readFieldBegin();
        if (__field.type == TType.STOP) { 
          break;
        }
        // Fields may arrive in any order; an unknown id, or a known id with the wrong type, is
        // skipped and leaves that member null. Example: a field 1 sent as a string leaves params
        // null.
        switch (__field.id)
        {
        case 1:
          if (__field.type == TType.STRUCT) {
            this.params = new AuthParameters();
            this.params.read(iprot);
          } else {
            TProtocolUtil.skip(iprot, __field.type);
          }
          break;
        case 2:
          if (__field.type == TType.STRUCT) {
            this.otherDevice = new Device();
            this.otherDevice.read(iprot);
          } else {
            TProtocolUtil.skip(iprot, __field.type);
          }
          break;
        default:
          TProtocolUtil.skip(iprot, __field.type);
          break;
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

    }

    public final void write(TProtocol oprot) throws TException
    {
      TStruct struct = new TStruct("authDevice_args");
      oprot.writeStructBegin(struct);

      // Null members are omitted, so the receiver sees them as absent and reads null.
      if (this.params != null) {
        TField __field = PARAMS_FIELD_DESC;
        oprot.writeFieldBegin(__field);
        this.params.write(oprot);
        oprot.writeFieldEnd();
      }
      if (this.otherDevice != null) {
        TField __field = OTHER_DEVICE_FIELD_DESC;
        oprot.writeFieldBegin(__field);
        this.otherDevice.write(oprot);
        oprot.writeFieldEnd();
      }

      // STOP marks the end of the struct, which the read loops stop on.
      oprot.writeFieldStop();
      oprot.writeStructEnd();

    }

  }
  
  /**
   * Wire form of the reply: success is field 0 and stays null when absent, which Client.authDevice
   * reports as MISSING_RESULT.
   */
  public static final class authDevice_result implements Serializable{
    public ReturnAuthParameters success;

    public authDevice_result() {
    }

    public authDevice_result(ReturnAuthParameters success) {
      this.success=success;
    }

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short)0);

    public final void read(TProtocol iprot) throws TException
    {
      TField __field;
      iprot.readStructBegin();
      while (true)
      {
        __field = iprot.readFieldBegin();
        if (__field.type == TType.STOP) { 
          break;
        }
        switch (__field.id)
        {
        case 0:
          if (__field.type == TType.STRUCT) {
            this.success = new ReturnAuthParameters();
            this.success.read(iprot);
          } else {
            TProtocolUtil.skip(iprot, __field.type);
          }
          break;
        default:
          TProtocolUtil.skip(iprot, __field.type);
          break;
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

    }

    public final void write(TProtocol oprot) throws TException
    {
      TStruct struct = new TStruct("authDevice_result");
      oprot.writeStructBegin(struct);

      if (this.success != null) {
        TField __field = SUCCESS_FIELD_DESC;
        oprot.writeFieldBegin(__field);
        this.success.write(oprot);
        oprot.writeFieldEnd();
      }

      oprot.writeFieldStop();
      oprot.writeStructEnd();

    }

  }
  
  
}
