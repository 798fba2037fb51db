/*
 * Tutorial progress states. TutorialManager stores only SKIPPED and COMPLETED, so PENDING and
 * RUNNING both leave a tutorial pending.
 */
package com.prinevia.zips.tutorial;

public enum TutorialState {
    PENDING,
    RUNNING,
    SKIPPED,
    COMPLETED
}
