package com.amazon.device.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Navigator Client, sends high-level actions to navigator / launcher, eg hide,
 * restore.
 */
public class Navigator {

	private static final String TAG = Navigator.class.getSimpleName();

	public static final String NAVIGATOR_LAUNCHER_PKG = "com.amazon.tv.launcher";
	/**
	 * createBaseIntent targets this service class by explicit component, so only that service
	 * receives navigator intents.
	 */
	private static final String BUELLER_LAUNCHER_CLASS = "com.amazon.tv.launcher.ui.service.LeftNavOverlayService";

	/**
	 * intent to send to navigator
	 **/
	public static final String NAVIGATOR_ACTION = "com.amazon.tv.navigator.ACTION";

	public static final String NAV_PERMISSION = "com.amazon.device.permission.NAVIGATOR";

	/**
	 * Same value as NAV_PERMISSION.
	 */
	public static final String NAVIGATOR_PERMISSION = NAV_PERMISSION;

	public static final String NAV_PERMISSION_DONT_HIDE = "com.amazon.tv.permission.NAVIGATOR_DONT_HIDE";

	public static final String LAUNCHER_ACTION = "android.intent.action.VIEW";

	/** launcher menu category, the default launcher menu **/
	public static final String LAUNCHER_CATEGORY_DEFAULT = "com.amazon.device.intent.category.LAUNCHER_MENU";

	/** launcher debug menu category **/
	public static final String LAUNCHER_CATEGORY_DEBUG = "com.amazon.device.intent.category.LAUNCHER_MENU_DEBUG";

	/** launcher parental controlled menu category **/
	@Deprecated
	public static final String LAUNCHER_CATEGORY_PARENTAL_CONTROLLED = "com.amazon.device.intent.category.LAUNCHER_MENU_PARENTAL_CONTROLLED";

	/** permission required by launcher apps to register for launcher menu intent **/
	public static final String LAUNCHER_PERMISSION = "com.amazon.device.permission.LAUNCHER_MENU";

	/**
	 * Same value as LAUNCHER_PERMISSION.
	 */
	public static final String LAUNCHER_MENU_PERMISSION = LAUNCHER_PERMISSION;

	/** extra to indicate scroll direction **/
	public static final String LAUNCHER_EXTRA_SCROLL_DIRECTION = "com.amazon.device.navigator.extras.LAUNCHER_SCROLL_DIRECTION";

	/** extra naming the launcher ui element excepted from the reset **/
	public static final String LAUNCHER_EXTRA_EXCEPTION = "com.amazon.device.navigator.extras.LAUNCHER_RESET_EXCEPTION";

	/** broadcast action for launcher ui elements to reset themselves **/
	public static final String LAUNCHER_ACTION_RESET = "com.amazon.device.navigator.action.LAUNCHER_MENU_RESET";

	/** intent filter for internet - up **/
	public static final String INTERNET_UP = "com.amazon.tv.networkmonitor.INTERNET_UP";

	/** intent filter for internet - down **/
	public static final String INTERNET_DOWN = "com.amazon.tv.networkmonitor.INTERNET_DOWN";

	/**
	 * intent filter for internet - mid session
	 *
	 * @deprecated apps should remove all references
	 */
	@Deprecated
	public static final String CONNECTIVITY_LOST = "com.amazon.tv.networkmonitor.CONNECTIVITY_LOST";

	/**
	 * @deprecated apps should remove all references
	 */
	@Deprecated
	public static final String CONNECTIVITY_EXTRA_FORCE_UI = "com.amazon.tv.networkmonitor.FORCE_UI";

	/** duration in ms **/
	@Deprecated
	public static final String NAVIGATOR_ANIMATION_DURATION = "com.amazon.device.navigator.extras.ANIMATION_DURATION";

	/** Navigator state **/
	public static final String NAVIGATOR_EXTRA_STATE = "com.amazon.device.navigator.extras.NAVIGATOR_STATE";

	/** Navigator action **/
	public static final String NAVIGATOR_EXTRA_ACTION = "com.amazon.device.navigator.extras.NAVIGATOR_ACTION";

	/** Navigator menu, menu to goto **/
	public static final String NAVIGATOR_EXTRA_MENU = "com.amazon.device.navigator.extras.NAVIGATOR_MENU";

	/** Navigator menu label **/
	public static final String NAVIGATOR_EXTRA_MENU_LABEL = "com.amazon.device.navigator.extras.NAVIGATOR_MENU_LABEL";

	/** Navigator action option **/
	public static final String NAVIGATOR_EXTRA_OPTION = "com.amazon.device.navigator.extras.NAVIGATOR_OPTION";

	/** directions **/
	public enum ScrollDirection {
		/**
		 * Constant order defines the ordinals used by valueOf(int), so reordering changes what
		 * each number means.
		 */
		NOT_SCROLLING,
		SCROLLING_UP,
		SCROLLING_DOWN;
		/**
		 * This overloads the generated valueOf(String) and maps an ordinal, so 2 gives
		 * SCROLLING_DOWN. A value outside 0..2 is logged and throws IllegalArgumentException.
		 */
		public static ScrollDirection valueOf(int ordinal) {
			if (ordinal < 0 || ordinal >= values().length) {
				Log.e(TAG, "ScrollDirection.valueOf: unrecognized ordinal: " + ordinal);
				throw new IllegalArgumentException();
			}
			return values()[ordinal];
		}
	}

	/** things launcher knows how to do **/
	public enum NavigatorAction {
		/**
		 * Constant order defines the ordinals used by valueOf(int), so 4 maps to GOTO_MENU. Insert
		 * new actions only at the end to keep existing numbers stable.
		 */
		HIDE, 		// hide the menu
		RESTORE,	// restore the hidden menu
		EXPAND,     // expand the menu
		REFRESH,    // update menu
		GOTO_MENU,  // go to a menu
		CLEAR_FOCUS,// clear the focus
		SYNC,       // put the menu in a new state
		RESTART,    // restart the menu
		KEEP_ALIVE; // keep the menu running

		/**
		 * A value outside 0..8 is logged and throws IllegalArgumentException.
		 */
		public static NavigatorAction valueOf(int ordinal) {
			if (ordinal < 0 || ordinal >= values().length) {
				Log.e(TAG, "NavigatorAction.valueOf: unrecognized message: " + ordinal);
				throw new IllegalArgumentException();
			}
			return values()[ordinal];
		}
	}

	/** Navigator options */
	public enum NavigatorOption {
		/**
		 * Options are sent by constant name, so renaming a constant changes the string the
		 * navigator receives.
		 */
		RESTART_WITH_STATE, // restart with same state
		RESTART_TAKING_CONTROL, // restart with taking control
	}

	/**
	 * send a hide intent to navigator.
	 *
	 * @param context
	 */
	public static void hide(Context context) {
		Log.v(TAG, "hide");
		Intent i = createBaseIntent();
		// The extra carries the constant name, such as "HIDE", rather than the ordinal. Renaming a
		// constant changes what is sent.
		i.putExtra(NAVIGATOR_EXTRA_ACTION, NavigatorAction.HIDE.toString());
		context.startService(i);
	}

	/**
	 * send a restore intent to navigator.
	 *
	 * @param context
	 */
	public static void restore(Context context) {
		Log.v(TAG, "restore");
		Intent i = createBaseIntent();
		i.putExtra(NAVIGATOR_EXTRA_ACTION, NavigatorAction.RESTORE.toString());
		context.startService(i);
	}

	/**
	 * send an expand intent to navigator.
	 *
	 * @param context
	 */
	public static void expand(Context context) {
		Log.v(TAG, "expand");
		Intent i = createBaseIntent();
		i.putExtra(NAVIGATOR_EXTRA_ACTION, NavigatorAction.EXPAND.toString());
		context.startService(i);
	}

	/**
	 * send a refresh intent to navigator.
	 *
	 * @param context
	 */
	public static void refresh(Context context) {
		Log.v(TAG, "refresh");
		Intent i = createBaseIntent();
		i.putExtra(NAVIGATOR_EXTRA_ACTION, NavigatorAction.REFRESH.toString());
		context.startService(i);
	}

	/**
	 * send a goto menu intent to navigator
	 *
	 * @param context
	 */
	public static void gotoMenu(Context context, String menu) {
		Log.v(TAG, "gotoMenu: " + menu);
		Intent i = createBaseIntent();
		i.putExtra(NAVIGATOR_EXTRA_ACTION, NavigatorAction.GOTO_MENU.toString());
		i.putExtra(NAVIGATOR_EXTRA_MENU, menu);
		context.startService(i);
	}

	/**
	 * send a sync intent to tell navigator to put menu in a new state
	 *
	 * @param context
	 */
	public static void sync(Context context, String menu, MenuState state) {
		Log.v(TAG, "sync: " + menu + " " + state);
		Intent i = createBaseIntent();
		i.putExtra(NAVIGATOR_EXTRA_ACTION, NavigatorAction.SYNC.toString());
		i.putExtra(NAVIGATOR_EXTRA_MENU, menu);
		// A null state throws NullPointerException here, before any intent is sent.
		i.putExtra(NAVIGATOR_EXTRA_STATE, state.toString());
		context.startService(i);
	}

	/**
	 * send intent to clear the focus from the menu.
	 *
	 * @param context
	 */
	public static void clearFocus(Context context) {
		Log.v(TAG, "clearFocus");
		Intent i = createBaseIntent();
		i.putExtra(NAVIGATOR_EXTRA_ACTION, NavigatorAction.CLEAR_FOCUS.toString());
		context.startService(i);
	}

	/**
	 * send intent to reset launcher menus.
	 *
	 * @param context
	 */
	public static void resetMenus(Context context, String receiver) {
		Log.v(TAG, "resetMenus");
		// Unlike the other actions, this is an implicit broadcast delivered to every receiver
		// registered for the reset action, not to the navigator service.
		Intent i = new Intent(LAUNCHER_ACTION_RESET);
		// Names the one UI element that should not reset itself.
		i.putExtra(LAUNCHER_EXTRA_EXCEPTION, receiver);
		context.sendBroadcast(i);
	}

	/**
	 * send a restart intent to navigator.
	 *
	 * @param context
	 */
	public static void restart(Context context) {
		// With no flag given, the navigator restarts and takes control.
		restart(context, true);
	}

	/**
	 * send a restart intent to navigator.
	 *
	 * @param context
	 * @param restartTakingControl
	 *            true want navigator to restart and take focus, false want it
	 *            to restart and maintain previous state
	 */
	public static void restart(Context context, final boolean restartTakingControl) {
		Log.v(TAG, "restart");
		Intent i = createBaseIntent();
		i.putExtra(NAVIGATOR_EXTRA_ACTION, NavigatorAction.RESTART.toString());
		// true sends RESTART_TAKING_CONTROL and false sends RESTART_WITH_STATE.
		i.putExtra(NAVIGATOR_EXTRA_OPTION, restartTakingControl ?
				NavigatorOption.RESTART_TAKING_CONTROL.toString() : NavigatorOption.RESTART_WITH_STATE.toString());
		context.startService(i);
	}

	/**
	 * Utility method to create an intent for communicating with the Navigator.
	 *
	 * @return intent to talk to Navigator.
	 */
	private static Intent createBaseIntent() {
		final Intent i = new Intent(NAVIGATOR_ACTION);
		i.setComponent(new ComponentName(NAVIGATOR_LAUNCHER_PKG, BUELLER_LAUNCHER_CLASS));
		return i;
	}
}
