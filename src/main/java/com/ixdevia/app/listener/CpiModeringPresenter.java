/*
 * Single callback asking the presenter to start a manual offer.
 */
package com.ixdevia.app.listener;

public interface CpiModeringPresenter {
    void startManualOffer();
}
