/*
 * A loading dialog that cannot be cancelled and whose visibility is reference-counted. Each
 * showMessage call raises a count under a lock, sets the text and shows the dialog. Each release
 * call lowers the count and dismisses the dialog only when the count reaches zero. Text set before
 * the content view exists is kept in pendingMessage and applied once createContentView has
 * inflated the layout.
 */
package app.loading;

import sdk.lib.common.util.res.ApkChannelParser;
import app.widget.BaseDialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class LoadingDialog extends BaseDialog {

	public TextView messageView;
	public String pendingMessage;
	public int showCount;
	public Object lock = new Object();

	public LoadingDialog(Context context) {
		super(context, ApkChannelParser.getStyleId(context, "bdp_loading_dialog_style"));
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	@Override
	public View createContentView(LayoutInflater inflater) {
		View view = inflater.inflate(ApkChannelParser.getLayoutId(getContext(),
				"bdp_dialog_loading"), null);
		this.messageView = view.findViewById(ApkChannelParser.getViewId(getContext(),
				"txtDes"));
		if (!TextUtils.isEmpty(this.pendingMessage)) {
			this.messageView.setText(this.pendingMessage);
			this.pendingMessage = null;
		}
		return view;
	}

	public final void release() {
		synchronized (this.lock) {
			this.showCount -= 1;
			// Extra release calls stop the count at zero. For example, two shows followed by three
			// releases leave the count at 0, so the next showMessage shows the dialog again.
			if (this.showCount < 0)
				this.showCount = 0;
			if ((this.showCount == 0) && (isShowing()))
				dismiss();
		}
	}

	@Override
	public void show() {
		super.show();
		// The size is set after super.show() so it applies to the shown window: 150 dp wide and
		// 150 dp high.
		getWindow().setLayout(ApkChannelParser.dpToPx(this.context, 150.0F),
				ApkChannelParser.dpToPx(this.context, 150.0F));
	}

	public final void showMessage(String message) {
		synchronized (this.lock) {
			this.showCount += 1;
			if (this.showCount > 0) {
				// A null or empty message falls back to the bdp_dialog_loading string resource.
				if (TextUtils.isEmpty(message)) {
					int i = ApkChannelParser.getStringId(getContext(), "bdp_dialog_loading");
					this.pendingMessage = getContext().getString(i);
					if (this.messageView != null)
						this.messageView.setText(this.pendingMessage);
				} else {
					this.pendingMessage = message;
					if (this.messageView != null)
						this.messageView.setText(message);
				}
				if (!isShowing())
					show();
			}
		}
	}

	@Override
	public void onBackPressed() {
	}
}
