/*
 * Declares a final, package-private Converter for ProtoZcloud.CommandStatus values, with no
 * members.
 */
package com.prinevia;

final class CommandStatusConverter implements com.prinevia.proto.ProtoInternal.Converter<ProtoZcloud.CommandStatus> {
}
