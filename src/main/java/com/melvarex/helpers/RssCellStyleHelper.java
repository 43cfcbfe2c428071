/*
 * Chooses a big or a small cell for each position of an RSS list, based on the device type, the
 * orientation and a phone layout setting.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.melvarex.cerveaupsycho.R;

public class RssCellStyleHelper extends ContextWrapper {

    public static final int TYPE_BIG = 1;
    public static final int TYPE_SMALL = 2;

    private final String cellAspectForPhone;

    public RssCellStyleHelper(Context base, String cellAspectForPhone) {
        super(base);
        this.cellAspectForPhone = cellAspectForPhone;
    }

    /**
     * Tablets always get big cells and phones in landscape always get small ones. In portrait, "b"
     * or "s" fixes one type, and any other value is read as a repeating pattern.
     */
    public int resolveCellTypeForPosition(int position) {
        boolean isTablet = getResources().getBoolean(R.bool.deviceIsATablet);
        int orientation = getResources().getConfiguration().orientation;
        boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        int cellType;
        if (isTablet) {
            cellType = TYPE_BIG;
        } else if (!isPortrait) {
            cellType = TYPE_SMALL;
        } else if (TextUtils.equals(cellAspectForPhone, "b")) {
            cellType = TYPE_BIG;
        } else if (TextUtils.equals(cellAspectForPhone, "s")) {
            cellType = TYPE_SMALL;
        } else {
            // Pattern of the form "<big count>b<small count>s"
            int numberOfBigCells = Integer.parseInt(cellAspectForPhone.substring(0, cellAspectForPhone.indexOf("b")));
            int numberOfSmallCells = Integer.parseInt(cellAspectForPhone.substring(cellAspectForPhone.indexOf("b") + 1, cellAspectForPhone.indexOf("s")));
            int patternSize = numberOfBigCells + numberOfSmallCells;
            // For "2b1s" the pattern size is 3. Position 4 gives 4 % 3 = 1, which is below 2, so
            // it is big; position 5 gives 2, so it is small.
            cellType = (position % patternSize) < numberOfBigCells ? TYPE_BIG : TYPE_SMALL;
        }

        return cellType;
    }
}
