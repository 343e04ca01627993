// Stand-in for Play services' Task: finished, successful when it holds a result.
package com.google.android.gms.tasks;

public class Task<T> {
	private final T result;

	public Task(T result) { this.result = result; }

	public boolean isSuccessful() { return result != null; }

	public T getResult() { return result; }

	/**
	 * Runs the listener at once on the caller's thread, not on the main thread.
	 */
	public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
		listener.onComplete(this);
		return this;
	}
}
