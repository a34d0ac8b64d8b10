package com.galmemex.schnopsn.actors.ui;

import com.galmemex.schnopsn.communication.data.WheelSegment;

/**
 * Callbacks of the wheel of fortune. A spin ends in exactly one of segmentHit (plain value
 * segments) or typedSegmentHit (segments from the typed list).
 */
public interface SpinningWheelListener {

    void wheelHidden();

    void segmentHit(int index, int value);

    void typedSegmentHit(int index, WheelSegment segment);

    /** The spin-by-video button was pressed. */
    void adClicked();
}
