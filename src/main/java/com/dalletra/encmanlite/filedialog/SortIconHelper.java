/*
 * Decodes the eight sort-button bitmaps from drawable resources once and exposes them as static
 * fields. ON and OFF group them into arrays indexed by sort order, so callers swap a button's
 * image by indexing both with the same order value.
 */
package com.dalletra.encmanlite.filedialog;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalletra.encmanlite.R;

public class SortIconHelper {
    /* Contains the 8 sort icons:
        mIcon_name_up
        mIcon_name_down
        mIcon_date_up
        mIcon_date_down
        mIcon_name_up_off
        mIcon_name_down_off
        mIcon_date_up_off
        mIcon_date_down_off
     */

    public static Bitmap mIcon_name_up;
    public static Bitmap mIcon_name_down;
    public static Bitmap mIcon_date_up;
    public static Bitmap mIcon_date_down;
    public static Bitmap mIcon_name_up_off;
    public static Bitmap mIcon_name_down_off;
    public static Bitmap mIcon_date_up_off;
    public static Bitmap mIcon_date_down_off;

    public static Bitmap[] OFF;
    public static Bitmap[] ON;

    public static void init(Resources res) {

        // ON is assigned last, so a non-null ON means every bitmap is loaded and repeated calls
        // decode nothing; before the first call both arrays are null.
        if (ON == null) {
            mIcon_name_up = BitmapFactory.decodeResource(res, R.drawable.sort_name_up);
            mIcon_name_down = BitmapFactory.decodeResource(res, R.drawable.sort_name_down);
            mIcon_date_up = BitmapFactory.decodeResource(res, R.drawable.sort_date_up);
            mIcon_date_down = BitmapFactory.decodeResource(res, R.drawable.sort_date_down);

            mIcon_name_up_off = BitmapFactory.decodeResource(res, R.drawable.sort_name_up_off);
            mIcon_name_down_off = BitmapFactory.decodeResource(res, R.drawable.sort_name_down_off);
            mIcon_date_up_off = BitmapFactory.decodeResource(res, R.drawable.sort_date_up_off);
            mIcon_date_down_off = BitmapFactory.decodeResource(res, R.drawable.sort_date_down_off);
            // Both arrays share one order (name up, name down, date up, date down), so index 3 is
            // date down in each; a caller's sort-order value must use these same indexes.
            OFF = new Bitmap[]{mIcon_name_up_off, mIcon_name_down_off, mIcon_date_up_off, mIcon_date_down_off};
            ON = new Bitmap[]{mIcon_name_up, mIcon_name_down, mIcon_date_up, mIcon_date_down};
        }
    }

}
