/*
 * Callback that TutorialManager invokes for every reported tutorial result, including non-final
 * states.
 */
package com.prinevia.zips.tutorial;

public interface TutorialListener {
    void onResult(TutorialType type, TutorialState result);
}
