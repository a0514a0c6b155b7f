/*
 * Adds a free tag to AlertDialog.Builder; it starts null and the builder itself never reads it.
 */
package com.cytario.allencountyinspectionrequest.extensions;

import android.app.AlertDialog;
import android.content.Context;

/** An AlertDialog.Builder that also holds a tag. */
public class MyAlertDialog extends AlertDialog.Builder {
	private Object tag;

	public MyAlertDialog(Context context) {
		super(context);
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
}
