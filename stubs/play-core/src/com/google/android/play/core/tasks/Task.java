// Stand-in for Google Play's in-app update library (not served here): only the members the app calls.
// A task that is already complete: listeners are called at once.
package com.google.android.play.core.tasks;

public class Task<T> {
	private final T result;

	public Task(T result) {
		this.result = result;
	}

	public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
		listener.onSuccess(result);
		return this;
	}

	/**
	 * Listener is dropped; this stub's task never fails.
	 */
	public Task<T> addOnFailureListener(OnFailureListener listener) {
		return this;
	}
}
