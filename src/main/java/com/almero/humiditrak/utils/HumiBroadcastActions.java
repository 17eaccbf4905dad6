/*
 * Public class with no fields, constructors or methods of its own.
 */
package com.almero.humiditrak.utils;

public class HumiBroadcastActions {
}
