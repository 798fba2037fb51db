/*
 * Declares an implementation with no members of an interface parameterized by
 * ProtoZcloud.Listener.
 */
package com.prinevia;

final class EmptyListener implements com.prinevia.d.ia.b_2<ProtoZcloud.Listener> {}
