/*
 * Hides the soft keyboard through the InputMethodManager, given either an EditText or a raw window
 * token.
 */
package com.almero.humiditrak.utils;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyBoardUtil {

	public static void hideKeyboard(   EditText edittext,Context contx) {
	    InputMethodManager imm = (InputMethodManager)contx.getSystemService(
	    		Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
	}
	
	public static void hideKeyboardFromWindow(Context context, IBinder windowToken) {
	      if (null != windowToken) {
	        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen; a null
            // token skips the call.
            inputManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
          }
	}
}
