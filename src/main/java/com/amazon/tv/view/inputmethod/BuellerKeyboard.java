/*
 * Extends the platform Keyboard with a layout type, the state of a password toggle key, and key
 * lookup by key code, plus wrappers that call Keyboard members by name through reflection. Each
 * lookup scans getKeys() in order and compares only the first entry of each key's codes array.
 * Each reflection wrapper finds a method with getParentMethod, makes it accessible and invokes it
 * on this keyboard. It catches any Throwable, passes it to UnhandledException.onException, and
 * otherwise returns a default of null, -1, 0 or false. Set the show and hide labels before calling
 * setPasswordVisible, or the toggle key gets a null label.
 */
package com.amazon.tv.view.inputmethod;

import android.content.Context;
import android.inputmethodservice.Keyboard;

import com.amazon.bueller.UnhandledException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Subclass of android keyboard that reaches into the parent keyboard's hidden methods via reflection.
 */
public class BuellerKeyboard extends Keyboard {

    /**
     * Negative codes mark special keys and are matched against codes[0] by getPwdKey and
     * getKeyForCode.
     */
    public static final int KEYCODE_PWD_TOGGLE = -10;
    public static final int KEYCODE_INPUT_CLEAR = -11;
    public static final int KEYCODE_PREVIOUS_FIELD = -12;
    public static final int KEYCODE_NEXT_FIELD = -13;
    public static final int KEYCODE_ADVANCED_FIELD = -14;
    public static final int KEYCODE_INITIAL_OPTION = -99;
    /**
     * Positive codes are character values: 32 is space, 46 '.', 48 '0', 97 'a' and 64 '@'.
     */
    public static final int KEYCODE_VALUE_SPACE = 32;
    public static final int KEYCODE_VALUE_DOT = 46;
    public static final int KEYCODE_VALUE_0 = 48;
    public static final int KEYCODE_VALUE_A = 97;
    public static final int KEYCODE_VALUE_AT = 64;  // @

    private static final String TAG = BuellerKeyboard.class.getSimpleName();
    /**
     * Name of the declared field on Key that getAmazonKeyIndex reads.
     */
    private static final String KEYBOARD_FIELD_INDEX = "index";
    /**
     * These names are looked up among Keyboard's declared methods. If a name is absent, the
     * wrapper that uses it returns its default and invokes nothing.
     */
    private static final String KEYBOARD_METHOD_GETFOCUSEDKEY = "getFocusedKey";
    private static final String KEYBOARD_METHOD_FOCUSKEY = "focusKey";
    private static final String KEYBOARD_METHOD_RELAYOUTSURROUNDINGROWS = "relayoutSurroundingRows";
    private static final String KEYBOARD_METHOD_SETKEYENABLED = "setKeyEnabled";
    private static final String KEYBOARD_METHOD_SETKEYVISIBLE = "setKeyVisible";
    private static final String KEYBOARD_METHOD_CREATENEWKEY = "createNewKey";
    private static final String KEYBOARD_METHOD_REMOVEKEY = "removeKey";

    private final LayoutType mLayoutType;
    /**
     * Filled on the first successful getPwdKey scan and never reset afterwards. While no toggle
     * key is found it stays null, so every call scans the keys again.
     */
    private Key mPwdKey = null;

    /**
     * Both labels stay null until their setters run, and setPasswordVisible copies one of them
     * onto the toggle key's label.
     */
    private String mShowPwdLabel;
    private String mHidePwdLabel;

    public BuellerKeyboard(Context context, int xmlLayoutResId, LayoutType layoutType) {
        super(context, xmlLayoutResId);
        mLayoutType = layoutType;
    }

    public BuellerKeyboard(
            Context context, int layoutTemplateResId,
            CharSequence characters, int columns, int horizontalPadding, LayoutType layoutType) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);
        mLayoutType = layoutType;
    }

    /**
     * Returns the Key object that represents the shift key on the keyboard,
     * or null if the shift key index does not point to a key.
     */
    public Key getShiftKey() {
        Key shiftKey = null;
        int shftIdx;
        List<Key> allKeys = getKeys();
        shftIdx = getShiftKeyIndex();
        // The bounds check covers a negative shift index, which the keyboard uses when the layout
        // has no shift key, and any index past the end of the key list.
        if (shftIdx >= 0 && shftIdx < allKeys.size()) {
            if (allKeys.get(shftIdx) != null) {
                shiftKey = allKeys.get(shftIdx);
            }
        }
        return shiftKey;
    }

    public Key getPwdKey() {
        if (mPwdKey == null) {
            List<Key> allKeys = getKeys();
            for (Key key : allKeys) {
                // Only the primary code is compared, so every key must have at least one code or
                // this indexing throws.
                if (key.codes[0] == KEYCODE_PWD_TOGGLE) {
                    mPwdKey = key;
                    break;
                }
            }
        }
        return mPwdKey;
    }

    public Key getKeyForCode(int targetCode) {
        // Returns the first key in getKeys() order whose primary code matches, or null if none
        // does.
        Key codeKey = null;
        List<Key> allKeys = getKeys();
        for (Key key:allKeys) {
            if (key.codes[0] == targetCode) {
                codeKey = key;
                break;
            }
        }
        return codeKey;
    }

    public boolean isPasswordVisible() {
        if (getPwdKey() != null) {
            // The key's on flag stores whether the password is visible.
            return getPwdKey().on;
        } else {
            // if there is no toggle key the password is treated as visible
            return true;
        }
    }

    public void setPasswordVisible(boolean visible) {
        if (getPwdKey() != null) {
            getPwdKey().on = visible;
            // A visible password shows the hide label, so true sets mHidePwdLabel and false sets
            // mShowPwdLabel. Without a toggle key the call does nothing.
            if (visible) {
                getPwdKey().label = mHidePwdLabel;
            } else {
                getPwdKey().label = mShowPwdLabel;
            }
        }
    }

    public LayoutType getLayoutType() {
        return mLayoutType;
    }

    /**
     * @return the label text that should be used to show the password label
     */
    public String getShowPasswordLabel() {
        return mShowPwdLabel;
    }

    public void setShowPasswordLabel(String showPwdLabel) {
        mShowPwdLabel = showPwdLabel;
    }

    /**
     * @return the label text that should be used to hide the password label
     */
    public String getHidePasswordLabel() {
        return mHidePwdLabel;
    }

    public void setHidePasswordLabel(String hidePwdLabel) {
        this.mHidePwdLabel = hidePwdLabel;
    }

    /**
     * Internal reflection-based methods
     */

    public int getAmazonFocusedKeyCode() {
        // Returns 0 when there is no focused key or the reflective call fails. A real key with
        // code 0 gives the same result.
        int currentCode = 0;
        Key currentKey = getAmazonFocusedKey();
        if (currentKey != null) {
            currentCode = currentKey.codes[0];
        }
        return currentCode;
    }

    public boolean amazonFocusKeyCode(int newKeyCode) {
        // An unknown code makes getKeyForCode return null, so amazonFocusKey returns false without
        // using reflection.
        return amazonFocusKey(getKeyForCode(newKeyCode));
    }

    private Method getParentMethod(String methodName) {
        return getParentMethod(methodName, -1);
    }

    /**
     * A paramCount of -1 accepts any arity. The first declared method with the name wins, and
     * getDeclaredMethods returns methods in no fixed order, so an overloaded name needs an
     * explicit count.
     */
    private Method getParentMethod(String methodName, int paramCount) {
        Method method = null;
        // The search is limited to Keyboard.class itself, so methods declared in this subclass or
        // inherited from Keyboard's superclasses are never matched.
        Method[] allMethods = Keyboard.class.getDeclaredMethods();
        for (Method m:allMethods) {
            if (m.getName().equals(methodName)
                    && (paramCount == -1 || paramCount == m.getParameterTypes().length)) {
                method = m;
                break;
            }
        }

        return method;
    }

    public Key getAmazonFocusedKey() {
        Key focusedKey = null;

        Method getFocusedKeyMethod = getParentMethod(KEYBOARD_METHOD_GETFOCUSEDKEY);
        if (getFocusedKeyMethod != null) {
            // setAccessible lets the call reach members that are not public. It runs again on
            // every call because nothing caches the Method.
            getFocusedKeyMethod.setAccessible(true);
            try {
                focusedKey = (Key) getFocusedKeyMethod.invoke(this);
            } catch (Throwable throwable) {
                UnhandledException.onException(TAG, throwable);
            }
        }

        return focusedKey;
    }

    public int getAmazonKeyIndex(Key key) {
        int index = -1;
        try {
            // On any failure, including a missing field or a null key, the result stays at -1.
            Field keyIndex = Key.class.getDeclaredField(KEYBOARD_FIELD_INDEX);
            keyIndex.setAccessible(true);
            index = keyIndex.getInt(key);
        } catch (Throwable throwable) {
            UnhandledException.onException(TAG, throwable);
        }

        return index;
    }

    public boolean setAmazonKeyEnabled(Key key, boolean enabled) {
        boolean success = false;
        if (key != null) {
            // An arity of 2 picks the overload that takes the key and the boolean passed below.
            Method setKeyEnabledMethod = getParentMethod(KEYBOARD_METHOD_SETKEYENABLED, 2);
            if (setKeyEnabledMethod != null) {
                setKeyEnabledMethod.setAccessible(true);
                try {
                    setKeyEnabledMethod.invoke(this, key, enabled);
                    success = true;
                } catch (Throwable throwable) {
                    UnhandledException.onException(TAG, throwable);
                }
            }
        }

        return success;
    }

    public boolean setAmazonKeyVisible(Key key, boolean visible) {
        boolean success = false;
        if (key != null) {
            Method setKeyVisibleMethod = getParentMethod(KEYBOARD_METHOD_SETKEYVISIBLE, 2);
            if (setKeyVisibleMethod != null) {
                setKeyVisibleMethod.setAccessible(true);
                try {
                    setKeyVisibleMethod.invoke(this, key, visible);
                    success = true;
                } catch (Throwable throwable) {
                    UnhandledException.onException(TAG, throwable);
                }
            }
        }

        return success;
    }

    public boolean amazonRelayoutSurroundingRows(final Key skipKey, boolean performFocusOnNewKey) {
        boolean success = false;
        if (skipKey != null) {
            // No arity is given here, so the first relayoutSurroundingRows found must accept (Key,
            // boolean). Otherwise invoke throws and the method returns false.
            Method relayoutSurroundingRowsMethod = getParentMethod(KEYBOARD_METHOD_RELAYOUTSURROUNDINGROWS);
            if (relayoutSurroundingRowsMethod != null) {
                relayoutSurroundingRowsMethod.setAccessible(true);
                try {
                    relayoutSurroundingRowsMethod.invoke(this, skipKey, performFocusOnNewKey);
                    success = true;
                } catch (Throwable throwable) {
                    UnhandledException.onException(TAG, throwable);
                }
            }
        }

        return success;
    }

    public boolean amazonFocusKey(Key key) {
        boolean success = false;
        if (key != null) {
            // The first focusKey found is invoked with the single key argument, and the method
            // returns true only if that call does not throw.
            Method focusKeyMethod = getParentMethod(KEYBOARD_METHOD_FOCUSKEY);
            if (focusKeyMethod != null) {
                focusKeyMethod.setAccessible(true);
                try {
                    focusKeyMethod.invoke(this, key);
                    success = true;
                } catch (Throwable throwable) {
                    UnhandledException.onException(TAG, throwable);
                }
            }
        }

        return success;
    }

    public Key amazonCreateNewKey(boolean performFocusOnNewKey, Key skipKey) {
        Key newKey = null;
        // The reflective call receives the arguments in (boolean, Key) order, which is the reverse
        // of the public overloads below.
        Method createNewKeyMethod = getParentMethod(KEYBOARD_METHOD_CREATENEWKEY, 2);
        if (createNewKeyMethod != null) {
            createNewKeyMethod.setAccessible(true);
            try {
                newKey = (Key) createNewKeyMethod.invoke(this, performFocusOnNewKey, skipKey);
            } catch (Throwable t) {
                UnhandledException.onException(TAG, t);
            }
        }

        return newKey;
    }

    /**
     * The convenience overloads default to focusing the new key and to a null skip key.
     */
    public Key amazonCreateNewKey(Key skipKey) {
        return amazonCreateNewKey(true, skipKey);
    }

    public Key amazonCreateNewKey(boolean performFocusOnNewKey) {
        return amazonCreateNewKey(performFocusOnNewKey, null);
    }
    public Key amazonCreateNewKey() {
        return amazonCreateNewKey(true, null);
    }

    public boolean amazonRemoveKey(Key skipKey) {
        boolean success = false;
        // Despite its name, skipKey is the key handed to removeKey. A null key returns false
        // without using reflection.
        if (skipKey != null) {
            Method removeKeyMethod = getParentMethod(KEYBOARD_METHOD_REMOVEKEY);
            if (removeKeyMethod != null) {
                removeKeyMethod.setAccessible(true);
                try {
                    removeKeyMethod.invoke(this, skipKey);
                    success = true;
                } catch (Throwable t) {
                    UnhandledException.onException(TAG, t);
                }
            }
        }

        return success;
    }

    /**
     * Each layout type carries a string id that getId returns.
     */
    public enum LayoutType {
        DEFAULT("default"),
        NUMERIC("numeric"),
        NUMERIC_DOT("numeric_dot"),
        PASSWORD("password"),
        NUMERIC_PASSWORD("numeric_password"),
        EMAIL("email"),
        READ_ONLY("read_only"),
        SEARCH("search");

        private final String mId;

        LayoutType(final String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
