/*
 * Process-wide static fields holding the current push type, token and token status.
 */
package org.telegram.messenger;

final class SharedConfig {
	static String pushStringStatus, pushString;
	static int pushType;
}
