/*
 * Declares a final, package-private Converter for ProtoZcloud.CommandType values, with no members.
 */
package com.prinevia;

final class CommandTypeConverter implements com.prinevia.proto.ProtoInternal.Converter<ProtoZcloud.CommandType> {
}
