/*
 * Pairs a tutorial type with a state and has no setters, so both stay as given to of.
 * SafeExitClickListener posts one on the event bus to signal the site-insight tutorial's state.
 */
package com.prinevia.zips.tutorial;

public class TutorialEntry {

    private TutorialType type;
    private TutorialState result;

    private TutorialEntry(TutorialType type, TutorialState result) {
        this.type = type;
        this.result = result;
    }

    public static TutorialEntry of(TutorialType type, TutorialState result) {
        return new TutorialEntry(type, result);
    }

    public TutorialState getResult() {
        return result;
    }

    public TutorialType getType() {
        return type;
    }
}
