/*
 * Single callback for background work; its id is matched against the TASK ids in Constants.
 */
package com.cytario.allencountyinspectionrequest;

/** Callback of a background task; taskId tells which task completed. */
public interface Task {
	void onTaskComplete(int taskId);
}
