/*
 * Stores the value it is handed in the static ProtoZcloud.descriptors field and returns null.
 */
package com.prinevia;

final class DescriptorAssigner implements com.prinevia.d.U.g.a_2 {

        @Override
        public com.prinevia.d.Z assignDescriptors(com.prinevia.d.U.g value) {
            ProtoZcloud.descriptors = value;
            return null;
        }
    }
