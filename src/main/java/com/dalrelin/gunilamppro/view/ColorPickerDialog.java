/*
 * Builds an AlertDialog containing a numeric text field for a repeat count and a ColorPicker
 * seeded with the initial color. OK reads the picker's color and the parsed count and passes both
 * to the listener; Cancel dismisses the dialog.
 */
package com.dalrelin.gunilamppro.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class ColorPickerDialog extends AlertDialog {

	private final OnColorSelectedListener onColorSelectedListener;
	private ColorPicker colorPickerView;
	private final int initialTimes;
  private EditText input ;
  public interface  OnColorSelectedListener {
		void onColorSelected(int color,int times);
	}
  
  /**
   * One listener serves both buttons and branches on which.
   */
  private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
          switch (which) {
              case BUTTON_POSITIVE:
                  int temp = colorPickerView.getColor();
                  // The text is parsed at click time. An empty or out-of-range field keeps the
                  // initial count.
                  int times = initialTimes;
                  try {
                      times = Integer.valueOf(input.getText().toString());
                  } catch (NumberFormatException e) {
                      e.printStackTrace();
                  }
                  onColorSelectedListener.onColorSelected(temp, times);
                  break;
              case BUTTON_NEGATIVE:
                  dialog.dismiss();
                  break;
          }
      }
  };
	
	public ColorPickerDialog(Context context, int initialColor, int initialTimes, final OnColorSelectedListener onColorSelectedListener) {
		super(context);
		input = new EditText(context);
		
		this.onColorSelectedListener = onColorSelectedListener;
		this.initialTimes = initialTimes;
		RelativeLayout ll = new RelativeLayout(context);
		// Fixed pixel sizes: the field is 300x100 at the top-left, and the picker fills the layout
		// with a 120-pixel top margin so it sits below the field.
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(300,100);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		lp2.setMargins(0, 120, 0, 0);
		lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
		colorPickerView = new ColorPicker(context);
		colorPickerView.setColor(initialColor);
		// The numeric input type limits the keyboard, but the text can still be empty.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setTextSize(15);
		input.setText(String.valueOf(initialTimes));
		ll.addView(input,lp1);
		ll.addView(colorPickerView,lp2);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), onClickListener);
      setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), onClickListener);
      setView(ll);
	}
	

}
