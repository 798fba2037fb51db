/*
 * Declares a final, package-private Converter for ProtoZcloud.Record.Kind values, with no members.
 */
package com.prinevia;

final class RecordKindConverter implements com.prinevia.proto.ProtoInternal.Converter<ProtoZcloud.Record.Kind> {
}
