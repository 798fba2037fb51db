/*
 * Immutable carrier for one InTuneManager state on the event bus; only toString exposes the state.
 */
package com.prinevia.zips.intune;

public class InTuneStateEvent {

  public enum State {
    IDLE,
    REQUESTING,
    COMPLETE,
    NOT_SUPPORTED,
    ERROR
  };

  private State state;

  private InTuneStateEvent(State state) {
    this.state = state;
  }

  public static InTuneStateEvent of(State state) {
    return new InTuneStateEvent(state);
  }

  @Override
  public String toString() {
    return "InTuneStateEvent: state=" + state;
  }
}
