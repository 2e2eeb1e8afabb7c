/*
 * Lets a subclass supply the dialog's content. onCreate inflates through the dialog's own context
 * and installs whatever createContentView returns, so the view is built when the dialog is first
 * created or shown.
 */
package app.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

/** A dialog whose content view its subclass builds. */
public abstract class BaseDialog extends Dialog {
	public Context context;

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public abstract View createContentView(LayoutInflater inflater);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(createContentView(LayoutInflater.from(getContext())));
	}
}
