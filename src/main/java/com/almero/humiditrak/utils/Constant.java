package com.almero.humiditrak.utils;

public class Constant {
	/**
	 * A percentage from 0 to 100.
	 */
	public static int thresholdPercent = 75;  
}
