/*
 * Image view whose height is forced to equal its width after normal measuring.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measure runs first, so getMeasuredWidth holds the width it settled on.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 새로 세팅할 measure 값을 정의한다.
        int mWidth = getMeasuredWidth();
        // Height copies the width, so a view measured at 300 by 500 ends up 300 by 300.
        int mHeight = getMeasuredWidth();
        // 정의된 값으로 measure를 세팅한다.
        setMeasuredDimension(mWidth, mHeight);
    }
}
