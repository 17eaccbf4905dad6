/*
 * Declares an empty base class with no members, which AppSettings extends.
 */
package com.almero.humiditrak.app;

public class AppConfig {
}
