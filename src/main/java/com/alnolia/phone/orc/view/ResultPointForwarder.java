/*
 * Passes each candidate point that the ZXing decoder reports straight to the given
 * ViewfinderView's addPossiblePoint, unfiltered and with its coordinates unchanged.
 */
package com.alnolia.phone.orc.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public final class ResultPointForwarder implements ResultPointCallback
{
    private final ViewfinderView view;

    public ResultPointForwarder(ViewfinderView viewfinderView)
    {
        this.view = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point)
    {
        view.addPossiblePoint(point);
    }
}
