package com.torbetia.alexandrov.library.widget.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.manager.StyleManager;

/**
 * Row of a menu or of the settings: a label (android:text) and a mark. A click runs the control's
 * own action first, then tells the listener.
 */
public abstract class SingleControl extends LinearLayout {
    public interface ISingleControlListener {
        void onControlClick(SingleControl control);
    }

    protected TextView tvText;
    protected ImageView ivMark;
    private ISingleControlListener m_listener = null;

    public SingleControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Inflated into this row, so tvText and ivMark are found below and are there for
        // subclasses from their constructors on.
        LayoutInflater.from(context).inflate(R.layout.widget_control, this, true);

        tvText = findViewById(R.id.tv_control_text);
        ivMark = findViewById(R.id.iv_control_mark);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SingleControl);
        tvText.setText(a.getText(R.styleable.SingleControl_android_text));
        a.recycle();
        tvText.setTypeface(StyleManager.getInstance(context).getTypeface(StyleManager.FONT_ID_CONTROL));

        // The control's own action runs first, so a listener always sees the state after the
        // click.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onControlClick();
                if (m_listener != null)
                    m_listener.onControlClick(SingleControl.this);
            }
        });
    }

    /**
     * Passing null stops the listener calls. The control's own action still runs.
     */
    public void setListener(ISingleControlListener listener) {
        m_listener = listener;
    }

    // Действие самого элемента по нажатию
    protected void onControlClick() {
    }
}
