/*
 * Two shared single-thread queues, created when this class is first used.
 */
package org.telegram.messenger;

final class Utilities {
	static final DispatchQueue globalQueue = new DispatchQueue(), stageQueue = new DispatchQueue();
}
