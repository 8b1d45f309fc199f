/*
 * Walks the on-screen wizard form by sending key codes to onKey, with the test itself acting as
 * the form's listener. setUp chains Name, Security, Password and Summary, with Security's first
 * option jumping straight to Summary, and the listener records each validate, submit and cancel
 * call in mCalls so the tests can check their order. The form's views are read from its container
 * root, which disappears once the form is submitted or cancelled.
 */
package com.amazon.tv.view.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WizardFormTest implements WizardListener {
    private Activity mActivity;
    private WizardForm mForm;
    private WizardField mName;
    private WizardField mSecurity;
    private WizardField mPassword;
    private WizardField mConfirm;
    /**
     * Listener calls in the order they arrived, checked whole at the end of a walk.
     */
    private final List<String> mCalls = new ArrayList<String>();
    /**
     * Starts false, so the first submit fails and the form goes back to the error field.
     */
    private boolean mSubmitOk;

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
        FrameLayout pane = new FrameLayout(mActivity);
        mActivity.setContentView(pane);
        mName = new WizardField(0);
        mName.setLabel("Name");
        mName.setAllowEmpty(false);
        mSecurity = new WizardField(9, new String[] { "None", "WEP", "WPA" });
        mSecurity.setLabel("Security");
        mPassword = new WizardField(1);
        mPassword.setLabel("Password");
        mConfirm = new WizardField(10);
        mConfirm.setLabel("Summary");
        mName.setNextField(mSecurity);
        mSecurity.setNextField(mPassword);
        // Choosing option 0 skips Password.
        mSecurity.setOptionNext(0, mConfirm);
        mPassword.setNextField(mConfirm);
        mForm = new WizardForm(pane, mActivity);
        mForm.setWizardListener(this);
        mForm.setFirstField(mName);
        mForm.setDefaultActionLabel("Connect");
    }

    private ViewGroup container() {
        return (ViewGroup) mActivity.findViewById(R.id.wizard_container_root);
    }

    /**
     * The field label is the container's first child and the error text its second, which is
     * reported only while it is visible.
     */
    private String label() {
        return ((TextView) container().getChildAt(0)).getText().toString();
    }

    private String error() {
        TextView error = (TextView) container().getChildAt(1);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private void type(String text) {
        for (char c : text.toCharArray()) {
            // Each character is sent as its own key code, with no key array.
            mForm.onKey(c, null);
        }
    }

    @Test
    public void walksFieldsValidatesAndSubmits() {
        mForm.showWizard();
        assertEquals("Name", label());
        // Next on an empty Name stays put, and mCalls shows that the listener was not asked, so
        // the empty check belongs to the form.
        mForm.onKey(BuellerKeyboard.KEYCODE_NEXT_FIELD, null);
        assertEquals("Name", label());

        type("hom");
        // Shift applies to the following character, giving homE.
        mForm.onKey(Keyboard.KEYCODE_SHIFT, null);
        type("e");
        mForm.onKey(BuellerKeyboard.KEYCODE_NEXT_FIELD, null);
        assertEquals("homE", mName.getCurrentValue());
        assertEquals("Security", label());

        // Option codes count down from KEYCODE_INITIAL_OPTION, so two below it picks index 2, WPA,
        // and choosing an option also moves on to Password.
        mForm.onKey(BuellerKeyboard.KEYCODE_INITIAL_OPTION - 2, null);
        assertEquals("WPA", mSecurity.getCurrentValue());
        assertEquals("Password", label());

        type("short");
        mForm.onKey(BuellerKeyboard.KEYCODE_NEXT_FIELD, null);
        assertEquals("Password", label());
        // short has five characters, below the listener's minimum of eight, so the form stays on
        // Password and shows the validate message.
        assertEquals("too short", error());

        mForm.onKey(BuellerKeyboard.KEYCODE_INPUT_CLEAR, null);
        type("longenough");
        assertTrue(mPassword.getInputField().getTransformationMethod() instanceof PasswordTransformationMethod);
        // Password input is masked until the toggle key shows it.
        mForm.onKey(BuellerKeyboard.KEYCODE_PWD_TOGGLE, null);
        assertFalse(mPassword.getInputField().getTransformationMethod() instanceof PasswordTransformationMethod);
        mForm.onKey(BuellerKeyboard.KEYCODE_NEXT_FIELD, null);
        assertEquals("Summary", label());
        assertNull(error());

        // Next on the last field validates it and submits, and the failed submit returns to the
        // listener's error field with the submit message.
        mForm.onKey(BuellerKeyboard.KEYCODE_NEXT_FIELD, null);
        assertEquals("Password", label());
        assertEquals("wrong password", error());

        mSubmitOk = true;
        mForm.onKey(BuellerKeyboard.KEYCODE_NEXT_FIELD, null);
        mForm.onKey(BuellerKeyboard.KEYCODE_NEXT_FIELD, null);
        // With submits now succeeding, one Next validates Password and moves on, the next
        // validates Summary and submits, and the form goes away.
        assertNull(container());
        assertEquals(List.of("validate Name", "validate Security", "validate Password",
                "validate Password", "validate Summary", "submit", "validate Password", "validate Summary", "submit"),
                mCalls);
    }

    @Test
    public void optionBranchesAndBackFromTheFirstFieldCancels() {
        mForm.showWizard();
        type("x");
        mForm.onKey(BuellerKeyboard.KEYCODE_NEXT_FIELD, null);
        // The initial option is index 0, None, which jumps to Summary through setOptionNext.
        mForm.onKey(BuellerKeyboard.KEYCODE_INITIAL_OPTION, null);
        assertEquals("Summary", label());

        // Back from Summary goes to Security, the field it came from, not to Password; back from
        // Name cancels and removes the form.
        mForm.onKey(BuellerKeyboard.KEYCODE_PREVIOUS_FIELD, null);
        assertEquals("Security", label());
        mForm.onKey(BuellerKeyboard.KEYCODE_PREVIOUS_FIELD, null);
        assertEquals("Name", label());
        mForm.onKey(BuellerKeyboard.KEYCODE_PREVIOUS_FIELD, null);
        assertNull(container());
        assertEquals("cancel", mCalls.get(mCalls.size() - 1));
    }

    @Override
    public boolean validateField(WizardField field) {
        mCalls.add("validate " + field.mLabel);
        // Only the password has a rule, at least eight characters; every other field passes.
        return field != mPassword || field.getCurrentValue().length() >= 8;
    }

    @Override
    public String getValidateErrorMessage(WizardField field) {
        return "too short";
    }

    @Override
    public boolean submitForm() {
        mCalls.add("submit");
        return mSubmitOk;
    }

    @Override
    public WizardField getSubmitErrorField() {
        return mPassword;
    }

    @Override
    public String getSubmitErrorMessage() {
        return "wrong password";
    }

    @Override
    public void cancelForm() {
        mCalls.add("cancel");
    }
}
