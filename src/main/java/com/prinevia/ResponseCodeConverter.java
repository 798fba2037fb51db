/*
 * Declares a final, package-private Converter for ProtoZcloud.ResponseCode values, with no
 * members.
 */
package com.prinevia;

final class ResponseCodeConverter implements com.prinevia.proto.ProtoInternal.Converter<ProtoZcloud.ResponseCode> {
}
