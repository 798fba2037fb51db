/*
 * Declares a final, package-private Converter for ProtoZcloud.Entry.Kind values, with no members.
 */
package com.prinevia;

final class EntryKindConverter implements com.prinevia.proto.ProtoInternal.Converter<ProtoZcloud.Entry.Kind> {
}
