package com.torbetia.alexandrov.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.torbetia.alexandrov.library.R;

/**
 * Shows value / max value (max 1 unless set): a filled bar in a wide view, a filled sector of a
 * circle otherwise.
 */
public class ProgressView extends View {
    private float m_maxValue = 1.f;
    private float m_value = 0.f;

    private final Paint m_trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        m_trackPaint.setColor(ContextCompat.getColor(context, R.color.progressViewTrack));
        m_valuePaint.setColor(ContextCompat.getColor(context, R.color.progressViewValue));
    }

    /**
     * The value is stored as a float, so value / max is divided in floating point; for example, 1
     * of 3 gives about 0.33.
     */
    public void setMaxValue(int maxValue) {
        m_maxValue = maxValue;
        invalidate();
    }

    public void setValue(float value) {
        m_value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // The fraction is capped at 1, so a value of 3 with a max of 2 still draws a full bar or
        // circle.
        float part = Math.min(m_value / m_maxValue, 1.f);
        // The view is a bar only when the content is more than twice as wide as it is high. For
        // example, 300 by 100 draws a bar, while 150 by 100 draws a circle.
        if (right - left > 2 * (bottom - top)) {
            // Полоса
            canvas.drawRect(left, top, right, bottom, m_trackPaint);
            canvas.drawRect(left, top, left + (right - left) * part, bottom, m_valuePaint);
        } else {
            // Круг, сектор которого - значение
            canvas.drawOval(left, top, right, bottom, m_trackPaint);
            // The arc starts at twelve o'clock (-90°) and sweeps clockwise. A part of 0.25 sweeps
            // 90° and ends at three o'clock.
            canvas.drawArc(left, top, right, bottom, -90.f, 360.f * part, true, m_valuePaint);
        }
    }
}
