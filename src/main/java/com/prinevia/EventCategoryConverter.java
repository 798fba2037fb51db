/*
 * Declares a final, package-private Converter for ProtoZcloud.EventCategory values, with no
 * members.
 */
package com.prinevia;

final class EventCategoryConverter implements com.prinevia.proto.ProtoInternal.Converter<ProtoZcloud.EventCategory> {
}
