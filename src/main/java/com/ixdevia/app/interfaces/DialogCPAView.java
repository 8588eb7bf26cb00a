/*
 * View callbacks offering two ways to start a CPA offer.
 */
package com.ixdevia.app.interfaces;

public interface DialogCPAView {
    void startCPA();

    void startCPAYouTube();
}
