/*
 * Builds a dialog that shows a title and message and places its window at given x and y offsets.
 * newInstance puts all four values into the argument Bundle, and onCreateDialog reads them back,
 * so the fragment needs those arguments set before it is shown. The tutorial checkbox starts
 * checked each time the dialog is built.
 */
package com.melvarel.zygolex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

public class PopupFragment extends DialogFragment {
    public static final String LOGTAG = "ZYGOLEX";

    Context _context;
    String _title;
    String _message;

    /**
     * Values go into the arguments rather than fields, so they are still there when the framework
     * recreates the fragment.
     */
    static PopupFragment newInstance(String title, String message, int x, int y){
        PopupFragment f = new PopupFragment();

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putInt("x", x);
        bundle.putInt("y", y);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.mytransparent_windowNoTitle);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.popup_fragment, null);
        builder.setView(dialogView);

        Bundle bundle = getArguments();
        // Missing keys fall back to empty strings, so the text views never receive null.
        _title = bundle.getString("title", "");
        _message = bundle.getString("message", "");

        TextView textTitle = (TextView) dialogView.findViewById(R.id.textPopupTitle);
        textTitle.setText(_title);

        TextView textMessage = (TextView) dialogView.findViewById(R.id.textPopupMessage);
        textMessage.setText(_message);

        CheckBox checkTutorial = (CheckBox) dialogView.findViewById(R.id.checkTutorial);
        checkTutorial.setChecked(true);

        AlertDialog dialog = builder.create();


        // The window attributes are changed after create(), once the dialog and its window exist.
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

        wmlp.gravity = Gravity.CENTER_VERTICAL;
        // With vertical centering, these values act as offsets from that position, and a missing
        // key gives 0.
        wmlp.x = bundle.getInt("x",0);   //x position
        wmlp.y = bundle.getInt("y",0);   //y position

        dialog.getWindow().setAttributes(wmlp);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        // The window is a fixed 600 by 600 pixels whatever the screen size.
        dialog.getWindow().setLayout(600, 600);

        return dialog;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public PopupFragment () { }

    public void closeClickHandler(View view){
    }
}
