/*
 * Runs a chain of WizardField steps over the screen, one step at a time, beginning from the field
 * set with setFirstField. showWizard builds the views once per showing, makes an input for every
 * field the chain can reach, and shows the first field; on-screen keys arrive in onKey, and the
 * hardware back and enter keys arrive in a key listener set by show(). commit() checks the value
 * with the WizardListener, pushes the field onto mPrevious and shows the next field, or submits
 * after the last one, while mPrevious drives going back. The listener and first field must be set
 * before showWizard is called.
 */
package com.amazon.tv.view.inputmethod;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A step-by-step form over the screen, one field at a time: the field's label, its input line and
 * an on-screen keyboard for its type. Keys edit the field, show or hide a password, clear the
 * field, or go to the previous, next or advance field. Each value entered is checked with the
 * WizardListener; after the last field the form is submitted.
 */
public class WizardForm implements KeyboardView.OnKeyboardActionListener {
    /** Title icons, by the index that WizardField.setIcon takes. */
    private static final int[] ICONS = {
        R.drawable.keyboard_title_icons_wifi,
        R.drawable.keyboard_title_icons_wifi_locked,
        R.drawable.keyboard_title_icons_email,
        R.drawable.keyboard_title_icons_credit_card,
    };

    private final ViewGroup mParent;
    private final Context mContext;
    /**
     * Stack of the fields passed on the way to the current one, with the field just before it on
     * top. When it is empty, the current field is the first one: back then cancels the form, and
     * the back key gets its first-field label.
     */
    private final Deque<WizardField> mPrevious = new ArrayDeque<WizardField>();
    private WizardListener mListener;
    private WizardField mFirstField;
    /**
     * Field now on screen; every key handler acts on this field.
     */
    private WizardField mField;
    /**
     * When null, the next key keeps its ordinary label even on the last field.
     */
    private String mDefaultActionLabel;

    /**
     * Null while the form is not shown; showWizard builds the views when it is null, and close()
     * sets it back to null.
     */
    private ViewGroup mContainer;
    private TextView mLabel;
    private TextView mError;
    private ViewGroup mInputFrame;
    private KeyboardView mKeyboardView;
    /**
     * The keyboard now shown. mLettersKeyboard is the keyboard made for the field's type, and the
     * mode key switches between that keyboard and a symbols keyboard.
     */
    private BuellerKeyboard mKeyboard;
    private BuellerKeyboard mLettersKeyboard;

    /**
     * @param parent a view of the screen the form is shown over
     */
    public WizardForm(ViewGroup parent, Context context) {
        mParent = parent;
        mContext = context;
    }

    public void setWizardListener(WizardListener listener) {
        mListener = listener;
    }

    public void setFirstField(WizardField field) {
        mFirstField = field;
    }

    /** The label of the key that submits the form on its last field, such as "Connect". */
    public void setDefaultActionLabel(String label) {
        mDefaultActionLabel = label;
    }

    public void showWizard() {
        if (mContainer == null) {
            // Prefers the activity's content view so the form covers the whole screen, and falls
            // back to the parent view when none is found.
            ViewGroup root = (ViewGroup) mParent.getRootView().findViewById(android.R.id.content);
            if (root == null) {
                root = mParent;
            }
            // Inflated without attaching; the container is added to root only after its children
            // are in place.
            mContainer = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.wizard_container, root, false);
            mLabel = new TextView(mContext);
            mError = new TextView(mContext);
            mError.setBackgroundResource(R.drawable.keyboard_error_bg);
            mInputFrame = new LinearLayout(mContext);
            mKeyboardView = new KeyboardView(mContext, null);
            mKeyboardView.setOnKeyboardActionListener(this);
            mKeyboardView.setPreviewEnabled(false);
            mContainer.setFocusable(true);
            mContainer.addView(mLabel);
            mContainer.addView(mError);
            mContainer.addView(mInputFrame);
            mContainer.addView(mKeyboardView);
            root.addView(mContainer);
        }
        // A new showing starts with no history, so back on the first field cancels the form.
        mPrevious.clear();
        // Must run before show(), which needs the field's input view to exist.
        createInputs(mFirstField);
        show(mFirstField, null);
    }

    /** Makes the input of every field the form can reach, so a listener may set any of them. */
    private void createInputs(WizardField field) {
        // Stopping at a field that already has an input ends the recursion when fields link back
        // to each other. It also keeps inputs, and their text, from an earlier showing.
        if (field == null || field.getInputField() != null) {
            return;
        }
        field.createInput(mContext);
        createInputs(field.mNextField);
        createInputs(field.mAdvanceField);
        // The array has length 0 for fields built without options; null entries are skipped by the
        // check above.
        for (WizardField option : field.mOptionNext) {
            createInputs(option);
        }
    }

    /** Shows the form with message already shown on its first field. */
    public void showWizardWithError(String message) {
        showWizard();
        // show() inside showWizard hides the error, so the message must be set after it.
        showError(message);
    }

    private void show(WizardField field, String error) {
        mField = field;
        mLabel.setText(field.mLabel);
        // The default mIcon of -1 gives 0, which is no drawable; setIcon(1) gives the second entry
        // of ICONS.
        mLabel.setCompoundDrawablesWithIntrinsicBounds(field.mIcon >= 0 ? ICONS[field.mIcon] : 0, 0, 0, 0);
        mInputFrame.removeAllViews();
        View input = field.getInputField();
        // A view can have only one parent, so an input still attached from an earlier display of
        // the same field is detached first.
        if (input.getParent() != null) {
            ((ViewGroup) input.getParent()).removeView(input);
        }
        mInputFrame.addView(input);
        // A choice or read-only input takes no focus: the form itself takes the keys then.
        View keys = input.isFocusable() ? input : mContainer;
        keys.requestFocus();
        keys.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back and enter are consumed on key-down so the system does not act on the press,
                // and they act once on release. All other keys return false and reach the
                // EditText.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    previousField();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    commit(false);
                    return true;
                }
                return false;
            }
        });
        // A new keyboard is made each time a field is shown, which also resets password visibility
        // and key labels.
        setKeyboard(field);
        showError(error);
    }

    private void setKeyboard(WizardField field) {
        int xml;
        BuellerKeyboard.LayoutType layout;
        // TYPE_TEXT and any type not listed here get the full keyboard.
        switch (field.mType) {
            case WizardField.TYPE_PASSWORD:
                xml = R.xml.password;
                layout = BuellerKeyboard.LayoutType.PASSWORD;
                break;
            case WizardField.TYPE_NUMBER:
                xml = R.xml.numeric;
                layout = BuellerKeyboard.LayoutType.NUMERIC;
                break;
            case WizardField.TYPE_IP_ADDRESS:
                xml = R.xml.numeric_dot;
                layout = BuellerKeyboard.LayoutType.NUMERIC_DOT;
                break;
            case WizardField.TYPE_DROP_DOWN:
                xml = R.xml.static_options;
                layout = BuellerKeyboard.LayoutType.READ_ONLY;
                break;
            case WizardField.TYPE_READ_ONLY:
                xml = R.xml.empty;
                layout = BuellerKeyboard.LayoutType.READ_ONLY;
                break;
            default:
                xml = R.xml.full;
                layout = BuellerKeyboard.LayoutType.DEFAULT;
        }
        showKeyboard(new BuellerKeyboard(mContext, xml, layout));
        // showKeyboard has just stored the new keyboard in mKeyboard, and it is remembered here so
        // the mode key can return to it.
        mLettersKeyboard = mKeyboard;
    }

    private void showKeyboard(BuellerKeyboard keyboard) {
        mKeyboard = keyboard;
        keyboard.setShowPasswordLabel(mContext.getString(R.string.key_label_password_visible));
        keyboard.setHidePasswordLabel(mContext.getString(R.string.key_label_password_hidden));
        keyboard.setPasswordVisible(false);
        // With no previous field, back cancels the form, so the key gets its first-field label.
        setLabel(BuellerKeyboard.KEYCODE_PREVIOUS_FIELD,
                mPrevious.isEmpty() ? R.string.key_label_first_back : R.string.key_label_back);
        // A drop-down is never treated as last, because its next step can come from mOptionNext.
        // For example, a text field with no next field and a default label of "Connect" shows
        // "Connect" on the next key.
        boolean last = mField.mNextField == null && mField.mType != WizardField.TYPE_DROP_DOWN;
        Keyboard.Key next = keyboard.getKeyForCode(BuellerKeyboard.KEYCODE_NEXT_FIELD);
        if (next != null) {
            next.label = last && mDefaultActionLabel != null ? mDefaultActionLabel
                    : mContext.getString(R.string.key_label_next);
        }
        if (mField.mOptions != null) {
            for (int i = 0; i < mField.mOptions.length; i++) {
                // Option key codes count down from KEYCODE_INITIAL_OPTION, so option i has code
                // KEYCODE_INITIAL_OPTION - i; onKey reverses this. Options that have no key in the
                // layout are skipped.
                Keyboard.Key option = keyboard.getKeyForCode(BuellerKeyboard.KEYCODE_INITIAL_OPTION - i);
                if (option != null) {
                    option.label = mField.mOptions[i];
                }
            }
        }
        mKeyboardView.setKeyboard(keyboard);
        // Reapplies the masking to a password input each time a keyboard is shown, so a switch of
        // keyboards always leaves the password hidden.
        setPasswordShown(false);
    }

    private void setLabel(int code, int label) {
        // Acts on mKeyboard, so it works only after showKeyboard has set it.
        Keyboard.Key key = mKeyboard.getKeyForCode(code);
        if (key != null) {
            key.label = mContext.getString(label);
        }
    }

    private void showError(String error) {
        mError.setText(error);
        // GONE rather than INVISIBLE, so a hidden error takes no space above the input.
        mError.setVisibility(error == null ? View.GONE : View.VISIBLE);
    }

    private void setPasswordShown(boolean shown) {
        mKeyboard.setPasswordVisible(shown);
        if (mField.mType == WizardField.TYPE_PASSWORD) {
            EditText input = (EditText) mField.getInputField();
            input.setTransformationMethod(shown ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            // Changing the transformation can move the caret, so it is put back at the end of the
            // text.
            input.setSelection(input.length());
        }
    }

    private void close() {
        ((ViewGroup) mContainer.getParent()).removeView(mContainer);
        // The next showWizard then rebuilds every view.
        mContainer = null;
    }

    private void previousField() {
        if (mPrevious.isEmpty()) {
            // The form is removed before cancelForm runs, so the listener works with it already
            // gone.
            close();
            mListener.cancelForm();
        } else {
            // Nothing is pushed here, so each step back shortens the history by one.
            show(mPrevious.pop(), null);
        }
    }

    /** Checks the value entered and moves on to the next field (or the advance one). */
    private void commit(boolean advance) {
        WizardField field = mField;
        WizardField next;
        if (advance) {
            next = field.mAdvanceField;
            // With no advance field, the advance key does nothing at all, not even validation.
            if (next == null) {
                return;
            }
        } else if (field.mType == WizardField.TYPE_DROP_DOWN && field.mOptionNext[field.mChosenOption] != null) {
            next = field.mOptionNext[field.mChosenOption];
        } else {
            next = field.mNextField;
        }
        // An empty required field simply stays put, and no error is shown.
        if (!field.mAllowEmpty && TextUtils.isEmpty(field.getCurrentValue())) {
            return;
        }
        if (!mListener.validateField(field)) {
            // A null message hides the error view.
            showError(mListener.getValidateErrorMessage(field));
            return;
        }
        if (next != null) {
            // The current field is pushed so that back returns to it.
            mPrevious.push(field);
            show(next, null);
        } else if (mListener.submitForm()) {
            close();
        } else {
            WizardField errorField = mListener.getSubmitErrorField();
            if (errorField != null && errorField != field) {
                // Going back to the field keeps the way to it, so back still works from there.
                if (mPrevious.contains(errorField)) {
                    while (mPrevious.pop() != errorField) {
                    }
                }
                show(errorField, mListener.getSubmitErrorMessage());
            } else {
                showError(mListener.getSubmitErrorMessage());
            }
        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Every case below edits this view or moves away from its field.
        TextView input = mField.getInputField();
        switch (primaryCode) {
            case BuellerKeyboard.KEYCODE_PREVIOUS_FIELD:
                previousField();
                break;
            case BuellerKeyboard.KEYCODE_NEXT_FIELD:
            // The done key works the same as the next key.
            case Keyboard.KEYCODE_DONE:
                commit(false);
                break;
            case BuellerKeyboard.KEYCODE_ADVANCED_FIELD:
                commit(true);
                break;
            case BuellerKeyboard.KEYCODE_PWD_TOGGLE:
                setPasswordShown(!mKeyboard.isPasswordVisible());
                // Redraws the keys so any key drawn from the password state shows the change.
                mKeyboardView.invalidateAllKeys();
                break;
            case BuellerKeyboard.KEYCODE_INPUT_CLEAR:
                input.setText("");
                break;
            case Keyboard.KEYCODE_DELETE:
                // Removes the last character whatever the caret position; on empty text it does
                // nothing.
                if (input.length() > 0) {
                    input.setText(input.getText().subSequence(0, input.length() - 1));
                }
                break;
            case Keyboard.KEYCODE_SHIFT:
                // Shift stays on until pressed again, so every letter typed meanwhile is
                // uppercased.
                mKeyboard.setShifted(!mKeyboard.isShifted());
                setLabel(Keyboard.KEYCODE_SHIFT,
                        mKeyboard.isShifted() ? R.string.key_label_shift_on : R.string.key_label_shift_off);
                mKeyboardView.invalidateAllKeys();
                break;
            case Keyboard.KEYCODE_MODE_CHANGE:
                // Switches between the field's own keyboard and a new symbols keyboard of the same
                // layout type; password fields get their own symbols layout. showKeyboard relabels
                // the keys and hides the password on each switch.
                if (mKeyboard == mLettersKeyboard) {
                    showKeyboard(new BuellerKeyboard(mContext,
                            mField.mType == WizardField.TYPE_PASSWORD ? R.xml.symbols_pwd : R.xml.symbols,
                            mKeyboard.getLayoutType()));
                } else {
                    showKeyboard(mLettersKeyboard);
                }
                break;
            default:
                // With options present, codes at or below KEYCODE_INITIAL_OPTION pick option
                // KEYCODE_INITIAL_OPTION - code; for example, KEYCODE_INITIAL_OPTION - 1 picks
                // option 1. Indexes past the last option are ignored. A choice is stored, shown
                // and committed at once, so picking an option also moves on.
                if (primaryCode <= BuellerKeyboard.KEYCODE_INITIAL_OPTION && mField.mOptions != null) {
                    int option = BuellerKeyboard.KEYCODE_INITIAL_OPTION - primaryCode;
                    if (option < mField.mOptions.length) {
                        mField.mChosenOption = option;
                        input.setText(mField.mOptions[option]);
                        commit(false);
                    }
                } else if (primaryCode > 0 && input.isFocusable()) {
                    String text = String.valueOf((char) primaryCode);
                    input.append(mKeyboard.isShifted() ? text.toUpperCase() : text);
                }
        }
    }

    /**
     * The press, release and swipe callbacks of the listener interface need no action here; all
     * key handling happens in onKey.
     */
    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
        // Text from a multi-character key is appended as it is, without the shift or focusability
        // checks that onKey applies.
        mField.getInputField().append(text);
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
