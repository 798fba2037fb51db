/*
 * Declares a final, package-private Converter for ProtoZcloud.MessageKind values, with no members.
 */
package com.prinevia;

final class MessageKindConverter implements com.prinevia.proto.ProtoInternal.Converter<ProtoZcloud.MessageKind> {
}
