/*
 * Declares a final, package-private Converter for ProtoZcloud.EventClass values, with no members.
 */
package com.prinevia;

final class EventClassConverter implements com.prinevia.proto.ProtoInternal.Converter<ProtoZcloud.EventClass> {
}
