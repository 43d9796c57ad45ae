/*
 * Shows a dialog with one text field and hands the typed text to a callback when the user
 * confirms. Two presets use it: a name prompt with plain input and a code prompt that limits the
 * keyboard to numbers.
 */
package com.torsavo.streetlamp.utillity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.torsavo.streetlamp.R;

public class DialogFactory {
	public static void showNameEditDialog(Context context,
	                                      OnConfirmCallback callback) {
		showDialog(context, R.string.name_dialog_title,
				R.string.name_dialog_message,
				R.string.dialog_confirm, InputType.NORMAL, callback);
	}
	
	public static void showCodeEditDialog(Context context,
	                                      OnConfirmCallback callback) {
		showDialog(context, R.string.code_dialog_title,
				R.string.code_dialog_message,
				R.string.dialog_confirm, InputType.NUMBER, callback);
	}
	
	public static void showDialog(Context context, int title,
	                              int message, int confirm,
	                              InputType type,
	                              final OnConfirmCallback callback) {
		
		final EditText editText = new EditText(context);
		editText.requestFocus();
		// Only NUMBER changes the field; NORMAL keeps the EditText's default text input.
		switch (type) {
			
			case NUMBER:
				editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
				break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Cancel, back and tapping outside all close the dialog without calling the callback; only
		// the positive button reports input.
		builder.setTitle(title)
		       .setMessage(message)
		       .setView(editText)
		       .setCancelable(true)
		       .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int which) {
				       // The text is read when the button is clicked, so an untouched field gives
				       // the callback an empty string, never null.
				       String str = editText.getText().toString();
				       callback.onConfirm(str);
			       }
		       })
		       .setNegativeButton(R.string.dialog_cancel, null)
		       .show();
		// Must place this line after show to get focus
		editText.requestFocus();
	}
	
	public enum InputType {
		NORMAL,
		NUMBER
	}
	
	public interface OnConfirmCallback {
		void onConfirm(String input);
	}
}
