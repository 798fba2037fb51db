/*
 * Reports subscription progress and outcome to bus subscribers: a SubscriptionState and
 * SubscriptionError plus the user, acceptor and subscription URL involved. Only state and error
 * have getters; the other three appear only in the toString log line, which prints all five.
 */
package com.prinevia.zips.events2;

public class SubscriptionEvent {
    private SubscriptionState state;
    private SubscriptionError error;
    private String user;
    private String acceptor;
    private String subUrl;

    private SubscriptionEvent(SubscriptionState state, SubscriptionError error, String user, String acceptor, String subUrl) {
        this.state = state;
        this.error = error;
        this.user = user;
        this.acceptor = acceptor;
        this.subUrl = subUrl;
    }

    public static SubscriptionEvent of(SubscriptionState state, String user, String acceptor, String subUrl) {
        // of() always sets the error to NONE; the private constructor is the only path that
        // accepts another SubscriptionError.
        return new SubscriptionEvent(state, SubscriptionError.NONE, user, acceptor, subUrl);
    }

    public SubscriptionError getError() {
        return error;
    }

    public SubscriptionState getState() {
        return state;
    }

    @Override
    public String toString() {
        return "SubscriptionEvent: state=" + state + " error=" + error + " user=" + user + " acceptor=" + acceptor
                + " subUrl=" + subUrl;
    }

    public enum SubscriptionState {
        IDLE, REQUESTING, ERROR, SUBSCRIBED, TRIAL, SUBSCRIPTION_ENDED, NOT_SUPPORTED
    }

    public enum SubscriptionError {
        NONE, COULDNT_LOAD, ACTIVATION_FAILED, ACTIVATION_EXPIRED, DEACTIVATION_FAILED
    }
}
