/*
 * Declares the single method through which an implementation returns its forensic details as a
 * JsonObject.
 */
package com.prinevia.zdetection.api.v1;

import com.prinevia.JsonObject;

public interface ThreatForensics {
    public JsonObject forensicsJSON();
}
