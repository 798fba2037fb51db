/*
 * Tutorial kinds. The names double as preference keys for saved results, so renaming one loses its
 * stored state.
 */
package com.prinevia.zips.tutorial;

public enum TutorialType {
    VPN,
    SITE_INSIGHT,
    AFW_PERSONAL,
}
