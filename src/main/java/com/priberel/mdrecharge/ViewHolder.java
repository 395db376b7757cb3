/*
 * Package-private view references for list rows, so classes in this package set and read them
 * directly.
 */
package com.priberel.mdrecharge;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
    TextView lblMainListText;
    ImageView ivMainListImage;
    TextView lblLastMobile, lblLastAmount, lblLastStatus, lblLastDate, lblLastTrxId, lblLastReqId;
}
