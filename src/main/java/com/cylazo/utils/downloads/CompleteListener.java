/*
 * Callback interface for the outcome of a whole download job. ItemManager calls exactly one of its
 * methods when an item-list fetch finishes, except after an interruption, when it calls neither.
 */
package com.cylazo.utils.downloads;

public interface CompleteListener {
	void onComplete();
	void onFail();
}
