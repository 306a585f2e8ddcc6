/*
 * Shows an in-call tone keypad for the active call. Each key tap appends its character to a
 * scrollable dial field and sends that digit through the client connector. create must be called
 * first to inflate the view, draw the key icons and register this object on the twelve keys plus
 * the close and hang-up controls. Closing or hanging up hands control back to the ActiveLineBase
 * through hideNumpad, and clearDialField resets the digits shown.
 */
package smile.android.api.audio.call.fragments;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import smile.android.api.R;
import smile.android.api.audio.call.layouts.ActiveLineBase;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.LineInfo;

public class ToneKeypadFragment extends LinearLayout implements View.OnClickListener {
	/**
	 * Object that hides the keypad; set in create and used by the close and hang-up branches of
	 * onClick.
	 */
	private ActiveLineBase activeLineBase;
	private View mView;
	/**
	 * Running text of the digits sent; null until create, and both the append block in onClick and
	 * clearDialField check for that.
	 */
	private TextView dialField;
	public ToneKeypadFragment(Context context) {
		super(context);
	}

	public ToneKeypadFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToneKeypadFragment(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ToneKeypadFragment(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public View create(ActiveLineBase activeLineBase_) {
		activeLineBase=activeLineBase_;
		// Uses the current activity's inflater rather than the application context's, so an
		// activity must be available when create runs.
		mView = ClientSingleton.getClassSingleton().getActivity().getLayoutInflater().inflate(R.layout.add_call_numpad_view, null);
		ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView)mView.findViewById(R.id.ivCloseNumpad),R.raw.ic_num_back_arrow);
		setOnClickListeners(mView);

		dialField = (TextView )mView.findViewById(R.id.tvDialField);
		// ScrollingMovementMethod lets a long run of digits scroll inside the field instead of
		// being cut off.
		dialField.setMovementMethod(new ScrollingMovementMethod());
		// Starts the field empty regardless of any text set in the layout.
		dialField.setText("");
		ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView)mView.findViewById(R.id.ivNumpadReject),R.raw.call_pbx_hang_up);
		ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView)mView.findViewById(R.id.iv0),R.raw.ic_0);
		ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView)mView.findViewById(R.id.iv1),R.raw.ic_1);
		ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView)mView.findViewById(R.id.iv2),R.raw.ic_2);
		ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView)mView.findViewById(R.id.iv3),R.raw.ic_3);
		ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView)mView.findViewById(R.id.iv4),R.raw.ic_4);
		ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView)mView.findViewById(R.id.iv5),R.raw.ic_5);
		ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView)mView.findViewById(R.id.iv6),R.raw.ic_6);
		ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView)mView.findViewById(R.id.iv7),R.raw.ic_7);
		ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView)mView.findViewById(R.id.iv8),R.raw.ic_8);
		ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView)mView.findViewById(R.id.iv9),R.raw.ic_9);
		// iv01 and iv02 carry the star and hash keys, matching the mapping in onClick.
		ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView)mView.findViewById(R.id.iv01),R.raw.ic_01);
		ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView)mView.findViewById(R.id.iv02),R.raw.ic_02);
		return mView;
	}

	@Override
	public void onClick(final View v) {
		ClientSingleton.toLog(this.toString(), "dialField="+dialField+" v="+v);
		// key holds the pressed character as an int. 0 means no digit was pressed, so close and
		// reject skip the append block below.
		int key=0;
		// Example: tapping iv5 stores '5' (char code 53) in key; iv01 maps to '*' and iv02 to '#'.
		if(v.getId()== R.id.iv1){ key='1';}
		else if(v.getId()== R.id.iv2){ key='2';}
		else if(v.getId()== R.id.iv3){ key='3';}
		else if(v.getId()== R.id.iv4){ key='4';}
		else if(v.getId()== R.id.iv5){ key='5';}
		else if(v.getId()== R.id.iv6){ key='6';}
		else if(v.getId()== R.id.iv7){ key='7';}
		else if(v.getId()== R.id.iv8){ key='8';}
		else if(v.getId()== R.id.iv9){ key='9';}
		else if(v.getId()== R.id.iv01){ key='*';}
		else if(v.getId()== R.id.iv0){ key='0';}
		else if(v.getId()== R.id.iv02){ key='#';}
		else if (v.getId() == R.id.llCloseNumpad){
			// Close only hides the keypad; the dial field keeps its digits until clearDialField is
			// called.
			activeLineBase.hideNumpad();
		}else if (v.getId() == R.id.ivNumpadReject){
			// Hang-up acts on whatever getActiveLine returns, disconnecting both the call and the
			// line; the keypad is hidden even when no active line exists.
			ClientSingleton.getClassSingleton().getActiveLine().ifPresent(lineInfo -> {
				ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
				ClientSingleton.getClassSingleton().disconnectLine(lineInfo);
			});
			activeLineBase.hideNumpad();
		}

		if (dialField != null && key!=0) {
			// Example: with "12" shown, tapping iv5 makes the field "125" and then sends '5'; the
			// text is updated before sending, so it changes even if sending fails.
			String s = dialField.getText().toString() + (char) key;
			dialField.setText(s);
			try {
				// Digits go out one character per tap, and any exception from sendDigit is ignored
				// without logging.
				ClientSingleton.getClassSingleton().getClientConnector().sendDigit((char) key);
			} catch (Exception e) { }
		}
	}
	/**
	 * Does nothing before create, since dialField is still null then.
	 */
	public void clearDialField(){
		if(dialField!=null) {
			dialField.setText("");
		}
	}

	/**
	 * Registers this object on the twelve key views plus llCloseNumpad and ivNumpadReject; the
	 * close tap is caught on llCloseNumpad, not on ivCloseNumpad, which only gets its icon in
	 * create.
	 */
	private void setOnClickListeners(View v) {
		v.findViewById(R.id.iv1).setOnClickListener(this);
		v.findViewById(R.id.iv2).setOnClickListener(this);
		v.findViewById(R.id.iv3).setOnClickListener(this);
		v.findViewById(R.id.iv4).setOnClickListener(this);
		v.findViewById(R.id.iv5).setOnClickListener(this);
		v.findViewById(R.id.iv6).setOnClickListener(this);
		v.findViewById(R.id.iv7).setOnClickListener(this);
		v.findViewById(R.id.iv8).setOnClickListener(this);
		v.findViewById(R.id.iv9).setOnClickListener(this);
		v.findViewById(R.id.iv0).setOnClickListener(this);
		v.findViewById(R.id.iv01).setOnClickListener(this);
		v.findViewById(R.id.iv02).setOnClickListener(this);
		v.findViewById(R.id.llCloseNumpad).setOnClickListener(this);
		v.findViewById(R.id.ivNumpadReject).setOnClickListener(this);
	}}
