package com.torbetia.alexandrov.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.manager.StyleManager;

/**
 * Form field: label (android:text) above an edit box (android:hint, android:inputType).
 */
public class EditWidget extends LinearLayout {
    private final EditText etValue;

    public EditWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.widget_edit, this, true);

        TextView tvLabel = findViewById(R.id.tv_edit_label);
        etValue = findViewById(R.id.et_edit_value);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditWidget);
        CharSequence label = a.getText(R.styleable.EditWidget_android_text);
        tvLabel.setText(label);
        // A missing or empty label is hidden rather than left blank, so no gap shows above the
        // box.
        tvLabel.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
        etValue.setHint(a.getText(R.styleable.EditWidget_android_hint));
        // When the layout gives no android:inputType, the field is plain text.
        etValue.setInputType(a.getInt(R.styleable.EditWidget_android_inputType, InputType.TYPE_CLASS_TEXT));
        a.recycle();

        Typeface typeface = StyleManager.getInstance(context).getTypeface(StyleManager.FONT_ID_FORM_FIELD);
        tvLabel.setTypeface(typeface);
        // The label and the box share one form font.
        etValue.setTypeface(typeface);
    }

    /**
     * This is never null. An empty field gives "".
     */
    public String getValue() {
        return etValue.getText().toString();
    }

    public void setValue(String value) {
        etValue.setText(value);
    }
}
