/*
 * A non-cancelable dialog whose style, layout and views are looked up by name through
 * Utils.findResId, with every button hidden at first. Callers chain setText, setButton and
 * setOnButtonClickListener before showing it; a click reports the dialog's fixed flag and the
 * button's tag to the listener, then dismisses.
 */
package net.sy599.olupdate.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ZDialog extends Dialog implements View.OnClickListener {
	private final int flag;//标记
	private TextView msgTextView;
	private Button updateButton,okButton,cancleButton;
	private OnButtonClickListener listener;
	
	public ZDialog(Context context,int flag) {
		super(context,Utils.findResId(context, "style", "sy599_rexue_Dialog"));
		this.flag = flag;
		setCancelable(false);
		setContentView(Utils.findResId(context, "layout", "sy599_rexue_dialog_z"));
		msgTextView = (TextView) findViewById(Utils.findResId(context, "id", "zdialog_msg"));
		updateButton = (Button) findViewById(Utils.findResId(context, "id", "zdialog_btn_update"));
		okButton = (Button) findViewById(Utils.findResId(context, "id", "zdialog_btn_ok"));
		cancleButton = (Button) findViewById(Utils.findResId(context, "id", "zdialog_btn_cancle"));
		updateButton.setVisibility(View.GONE);//默认不显示更新按钮 
		okButton.setVisibility(View.GONE);
		cancleButton.setVisibility(View.GONE);
	}

	public ZDialog setText(String text){msgTextView.setText(text);return this;}
	
	public ZDialog setButton(String ...str){
		// Two or three labels show OK and Cancel, then fall through into case 1, which repeats the
		// OK setup; a third label is ignored, no labels gives the default 确定/取消 pair, and four or
		// more change nothing.
		switch (str.length) {
		case 2:
		case 3:
			okButton.setVisibility(View.VISIBLE);
			okButton.setText(str[0]);
			okButton.setOnClickListener(this);
			okButton.setTag(-1);
			cancleButton.setVisibility(View.VISIBLE);
			cancleButton.setText(str[1]);
			cancleButton.setOnClickListener(this);
			cancleButton.setTag(-2);
		case 1:
			okButton.setVisibility(View.VISIBLE);
			okButton.setText(str[0]);
			okButton.setOnClickListener(this);
			okButton.setTag(-1);
			break;
		case 0:
			okButton.setVisibility(View.VISIBLE);
			okButton.setText("确定");
			okButton.setOnClickListener(this);
			okButton.setTag(-1);
			cancleButton.setVisibility(View.VISIBLE);
			cancleButton.setText("取消");
			cancleButton.setOnClickListener(this);
			cancleButton.setTag(-2);
			break;
		default:
			break;
		}
		return this;
	}
	public ZDialog setOnButtonClickListener(OnButtonClickListener listener){
		this.listener = listener;
		return this;
	}

	@Override
	public void onClick(View v) {
		// Without a listener a click does nothing and the non-cancelable dialog stays open; the
		// tag from setButton, -1 for OK or -2 for Cancel, is parsed back to an int.
		if(null!=this.listener){
			this.listener.onButtonClick(this.flag,Integer.parseInt(v.getTag().toString()));
			this.dismiss();
		}
	}
	
	public interface OnButtonClickListener{
		public void onButtonClick(int flag,int tag);
	}
}
