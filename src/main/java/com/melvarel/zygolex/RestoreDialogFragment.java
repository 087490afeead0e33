/*
 * A dialog that shows a title and a message from its arguments in a custom layout, with a Cancel
 * button that calls doNegativeClick on the host activity. updateMessage lets the host change the
 * text while the dialog is open, but only after onCreateDialog has inflated the view.
 */
package com.melvarel.zygolex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class RestoreDialogFragment extends DialogFragment {

	private PuzzleListActivity _activity;
	private View _view;
	public static final String MESSAGE = "message";
	public static final String TITLE = "title";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// The cast throws ClassCastException if the dialog is shown from any activity other than
		// PuzzleListActivity.
		_activity = (PuzzleListActivity)getActivity();
	
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Arguments must be set with the MESSAGE and TITLE keys before the dialog is shown; if
		// none were set, getArguments returns null and this line throws.
		String message = getArguments().getString(MESSAGE);
	    String title = getArguments().getString(TITLE);
	    
	    // Inflated with no parent, because the builder attaches the view to the dialog.
	    _view = inflater.inflate(R.layout.restoredialog_fragment, null);

	    builder.setView(_view)
	      .setTitle(title)
	      .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	          @Override
	          public void onClick(DialogInterface dialog, int whichButton) {
	        	  
	        	  _activity.doNegativeClick();
	                
	          }
	      });   
	 
	    // Sets the first text; it has to run after _view is inflated above.
	    updateMessage(message);
	    
	    // Create the AlertDialog object and return it
	    return builder.create();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	
	}
	
	/**
	 * Precondition: onCreateDialog has run; before that _view is null and this throws.
	 */
	public void updateMessage(String message) {
		
	    TextView textMessage = (TextView)_view.findViewById(R.id.textMessage);
	    textMessage.setText(message);

		
	}

}
