package com.amazon.tv.view.inputmethod;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

/**
 * One step of a WizardForm: a label, an input of one type, and the steps that follow it.
 */
public class WizardField {
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_PASSWORD = 1;
    public static final int TYPE_NUMBER = 3;
    public static final int TYPE_IP_ADDRESS = 8;
    public static final int TYPE_DROP_DOWN = 9;
    public static final int TYPE_READ_ONLY = 10;

    final int mType;
    final String[] mOptions;
    String mLabel;
    int mIcon = -1;
    boolean mAllowEmpty = true;
    WizardField mNextField;
    WizardField mAdvanceField;
    WizardField[] mOptionNext;
    int mChosenOption;
    private String mHint;
    private String mValue = "";
    private EditText mInput;

    public WizardField(int type) {
        this(type, null);
    }

    /** A drop-down field (type 9) choosing one of options. */
    public WizardField(int type, String[] options) {
        mType = type;
        mOptions = options;
        mOptionNext = new WizardField[options == null ? 0 : options.length];
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getHint() {
        return mHint;
    }

    public void setHint(String hint) {
        mHint = hint;
        if (mInput != null) {
            mInput.setHint(hint);
        }
    }

    /** Whether the field may be left empty (the default). */
    public void setAllowEmpty(boolean allowEmpty) {
        mAllowEmpty = allowEmpty;
    }

    public void setNextField(WizardField field) {
        mNextField = field;
    }

    /** The field that the advance key goes to, such as the optional static IP settings. */
    public void setAdvanceField(WizardField field) {
        mAdvanceField = field;
    }

    /** The field that follows when option is chosen, instead of the next field. */
    public void setOptionNext(int option, WizardField field) {
        mOptionNext[option] = field;
    }

    /** Shows the title icon with this index beside the label. */
    public void setIcon(int icon) {
        mIcon = icon;
    }

    public void setValue(String value) {
        mValue = value;
        if (mInput != null) {
            mInput.setText(value);
        }
    }

    /** The text entered so far; for a drop-down, the option chosen. */
    public String getCurrentValue() {
        if (mType == TYPE_DROP_DOWN) {
            return mOptions[mChosenOption];
        }
        return mInput != null ? mInput.getText().toString() : mValue;
    }

    /** The value entered, or the hint when none was. */
    public String getValue() {
        String value = getCurrentValue();
        return value == null || value.isEmpty() ? mHint : value;
    }

    /** The view that holds the field's text; it exists once the form is shown. */
    public TextView getInputField() {
        return mInput;
    }

    /** Makes the input view when the form that holds the field is shown. */
    void createInput(Context context) {
        mInput = new EditText(context);
        mInput.setSingleLine(mType != TYPE_READ_ONLY);
        mInput.setShowSoftInputOnFocus(false);
        mInput.setHint(mHint);
        mInput.setText(mValue);
        mInput.setFocusable(mType != TYPE_READ_ONLY && mType != TYPE_DROP_DOWN);
        if (mType == TYPE_PASSWORD) {
            mInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }
}
