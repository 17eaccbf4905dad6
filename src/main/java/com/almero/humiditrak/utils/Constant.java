package com.almero.humiditrak.utils;

public class Constant {
	/**
	 * The status bar's height in pixels, as SplashActivity measures it.
	 */
	public static int statusBarHeight = 75;  
}
