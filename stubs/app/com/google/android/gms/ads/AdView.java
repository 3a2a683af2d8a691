/*
 * Stand-in for Google Play services Ads com.google.android.gms.ads.AdView (not served by any
 * registry). No ad service behind it: it shows a plain grey placeholder banner with the word "Ad".
 * Only the members the project calls (HelperFunctions, billing.AdsManager).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View
{
    private static final int BANNER_HEIGHT_DP = 50;
    private final Paint barPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean isDestroyed = false;

    public AdView(Context context)
    {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        barPaint.setColor(Color.GRAY);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(20 * density);
    }

    public void destroy()
    {
        isDestroyed = true;
        setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int height = Math.round(BANNER_HEIGHT_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (isDestroyed)
            return;
        canvas.drawRect(0, 0, getWidth(), getHeight(), barPaint);
        float textY = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText("Ad", getWidth() / 2f, textY, textPaint);
    }
}
