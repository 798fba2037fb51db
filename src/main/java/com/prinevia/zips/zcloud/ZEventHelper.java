/*
 * Wraps a parsed notification envelope so callers can turn raw bytes into an envelope and read its
 * internal event fields, and serializes envelopes back to bytes. Only getEventHelper creates
 * instances, so each helper holds a parsed envelope.
 */
package com.prinevia.zips.zcloud;

import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.ProtoZcloud;
import com.prinevia.zips.internal.ZipsInternal;

public class ZEventHelper{
  private ProtoZcloud.NotificationEnvelope event;

  private ZEventHelper(ProtoZcloud.NotificationEnvelope event){
    this.event = event;
  }

  /**
   * parseFrom throws InvalidProtocolBufferException on malformed bytes, so no helper is built for
   * bad input.
   */
  public static ZEventHelper getEventHelper(byte[] bytes) throws InvalidProtocolBufferException {
    ProtoZcloud.NotificationEnvelope event =
        ProtoZcloud.NotificationEnvelope.parseFrom(bytes);
    return new ZEventHelper(event);
  }

  public static byte[] toByteArray(ProtoZcloud.NotificationEnvelope event){
    return event.toByteArray();
  }

  /**
   * Reads the name through the nested event message, while getZipsInternalEvent2 returns the
   * envelope's own internal event field.
   */
  public ZipsInternal.zips_event_names getZipsInternalEvent(){

    return event.getEvent().getZipsInternalEventName();
  }

  public ZipsInternal.zIPSEvent getZipsInternalEvent2(){
    return event.getZipsInternalEvent();
  }
}
