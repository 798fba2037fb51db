/*
 * Captures one combination of cloud, engine and error states, with an optional error message that
 * only the four-argument constructor sets. Equality and hashing look at the three states alone, so
 * two snapshots that differ only in their message compare equal and hash alike.
 */
package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;

public class DetectionState
{
    public final ZCloudState cloudState;
    public final ZEngineState engineState;
    public final ZErrorState errorState;
    /**
     * Stays null when the three-argument constructor is used, and toString then adds nothing for
     * it.
     */
    private String lastError;
    public DetectionState(ZCloudState cloudState, ZEngineState engineState, ZErrorState errorState)
    {
        this.cloudState = cloudState;
        this.engineState = engineState;
        this.errorState = errorState;
    }
    public DetectionState(ZCloudState cloudState, ZEngineState engineState, ZErrorState errorState,
                          String exception)
    {
        this.cloudState = cloudState;
        this.engineState = engineState;
        this.errorState = errorState;
        this.lastError = exception;
    }


    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || DetectionState.class != o.getClass()) return false;

        DetectionState that = (DetectionState) o;

        if (cloudState != that.cloudState) return false;
        if (engineState != that.engineState) return false;
        if (errorState != that.errorState) return false;

        return true;
    }

    public String getLastError() {
        return lastError;
    }

    @Override
    public int hashCode()
    {
        // Calls hashCode on each state, so all three must be non-null here, while equals accepts
        // nulls through reference comparison.
        int result = cloudState.hashCode();
        result = 31 * result + engineState.hashCode();
        result = 31 * result + errorState.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        // The message is appended straight after the error state, with no separator or label.
        return "DetectionState{" +
            "cloudState=" + cloudState +
            ", engineState=" + engineState +
            ", errorState=" + errorState +
            (lastError == null ? "" : lastError) +
            '}';
    }
}
