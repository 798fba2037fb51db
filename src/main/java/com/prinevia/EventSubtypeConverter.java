/*
 * Declares a final, package-private Converter for ProtoZcloud.EventSubtype values, with no
 * members.
 */
package com.prinevia;

final class EventSubtypeConverter implements com.prinevia.proto.ProtoInternal.Converter<ProtoZcloud.EventSubtype> {
}
