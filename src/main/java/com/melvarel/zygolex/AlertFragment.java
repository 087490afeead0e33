package com.melvarel.zygolex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Alert with a title, a message and an Okay button. The Okay button closes the alert and, when a
 * listener was given, tells it with DialogInterface.BUTTON_POSITIVE.
 */
public class AlertFragment extends DialogFragment {
	public static final String LOGTAG = "ZYGOLEX";
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";

	// The listener cannot go into the arguments, so a recreated alert has none.
	private AlertListener _listener;
	private TextView _textMessage;

	public interface AlertListener {
		void onAlertListener(int whichbutton);
	}

	/**
	 * Title and message go into the arguments bundle so a recreated fragment still has them for
	 * onCreateDialog.
	 */
	public static AlertFragment newInstance(String title, String message, AlertListener listener) {
		AlertFragment f = new AlertFragment();

		Bundle bundle = new Bundle();
		bundle.putString(TITLE, title);
		bundle.putString(MESSAGE, message);
		f.setArguments(bundle);
		f._listener = listener;
		return f;
	}

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment.
	 */
	public AlertFragment() { }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_fragment, null);

		Bundle bundle = getArguments();
		String title = (bundle != null) ? bundle.getString(TITLE, "") : "";
		String message = (bundle != null) ? bundle.getString(MESSAGE, "") : "";

		_textMessage = (TextView) dialogView.findViewById(R.id.textMessage);
		_textMessage.setText(message);

		Button buttonOkay = (Button) dialogView.findViewById(R.id.buttonOkay);
		buttonOkay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (_listener != null)
					_listener.onAlertListener(DialogInterface.BUTTON_POSITIVE);
			}
		});

		builder.setTitle(title);
		builder.setView(dialogView);

		return builder.create();
	}

	/**
	 * Replaces the message. Before the dialog exists the message is only kept, and
	 * onCreateDialog shows it.
	 */
	public void updateMessage(String message) {
		Bundle bundle = getArguments();
		if (bundle != null)
			bundle.putString(MESSAGE, message);

		if (_textMessage != null)
			_textMessage.setText(message);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		_textMessage = null;
	}
}
