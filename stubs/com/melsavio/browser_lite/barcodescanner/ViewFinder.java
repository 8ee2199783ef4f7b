/*
 * Replacement for the barcode scanner library's view-finder type (that library isn't served):
 * the overlay a ZXingScannerView lays over its camera preview.
 */
package com.melsavio.browser_lite.barcodescanner;

import android.graphics.Rect;

public interface ViewFinder {
    /** The part of the view that the user aims at the code. */
    Rect getFramingRect();
}
