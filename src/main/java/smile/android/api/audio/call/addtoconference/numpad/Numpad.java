/*
 * Runs an in-call keypad panel that is inflated into the llNumpad container and slides in and out
 * below the main screen. The constructor makes this object the click handler for the twelve keys,
 * the close button and the reject button. onClick turns a key into a character, appends it to the
 * dial field and sends it through the client connector. numpadUpDown toggles the panel using the
 * isNumpadShown flag. Both showing and hiding lay the panel out from the bottom of mainScreen down
 * to screenHeight, so setScreenHeight should be called before the panel is first shown.
 */
package smile.android.api.audio.call.addtoconference.numpad;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.LineInfo;

public class Numpad implements View.OnClickListener {
  private ViewGroup mainScreen;
  private ViewGroup llNumpad;
  private LinearLayout llNumpadLayout;
  private TextView dialField;
  /**
   * Used as the bottom edge when the panel is laid out; it stays 0 until setScreenHeight is
   * called.
   */
  private int screenHeight = 0;
  private boolean isNumpadShown;

  public Numpad(View mainLayoutView) {
    mainScreen = mainLayoutView.findViewById(R.id.mainScreen);
    llNumpad = mainLayoutView.findViewById(R.id.llNumpad);
    llNumpadLayout = (LinearLayout) ClientSingleton.getClassSingleton().getActivity().getLayoutInflater().inflate(R.layout.add_call_numpad_view, llNumpad, false);
    llNumpad.addView(llNumpadLayout);

    Bitmap img = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.chat_close, false);
    ((MyImageView) llNumpadLayout.findViewById(R.id.ivCloseNumpad)).setImageBitmap(img);
    setOnClickListeners(llNumpadLayout);

    dialField = (TextView) llNumpadLayout.findViewById(R.id.tvDialField);
    dialField.setText("");

    isNumpadShown = false;

    ((MyImageView) mainLayoutView.findViewById(R.id.ivNumpadReject)).setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.call_reject, false));
  }

  public void setScreenHeight(int screenHeight) {
    this.screenHeight = screenHeight;
  }

  @Override
  public void onClick(View v) {
    // Zero means no digit: the close and reject buttons, or any unknown view, leave it at 0, so
    // nothing is appended or sent below.
    char digit = 0;

    ClientSingleton.toLog(toString(), "dialField=" + dialField + " v=" + v);
    // Keys map by id: tv1 to tv9 give '1' to '9', tv10 gives '*', tv110 gives '0' and tv111 gives
    // '#'.
    if (v.getId() == R.id.tv1)
      digit = '1';
    else if (v.getId() == R.id.tv2)
      digit = '2';
    else if (v.getId() == R.id.tv3)
      digit = '3';
    else if (v.getId() == R.id.tv4)
      digit = '4';
    else if (v.getId() == R.id.tv5)
      digit = '5';
    else if (v.getId() == R.id.tv6)
      digit = '6';
    else if (v.getId() == R.id.tv7)
      digit = '7';
    else if (v.getId() == R.id.tv8)
      digit = '8';
    else if (v.getId() == R.id.tv9)
      digit = '9';
    else if (v.getId() == R.id.tv10)
      digit = '*';
    else if (v.getId() == R.id.tv110)
      digit = '0';
    else if (v.getId() == R.id.tv111)
      digit = '#';
    else if (v.getId() == R.id.ivCloseNumpad) {
      hideNumpad();
    } else if (v.getId() == R.id.ivNumpadReject) {
      // Does nothing when there is no active line; otherwise the call is disconnected before the
      // line itself.
      ClientSingleton.getClassSingleton().getActiveLine().ifPresent(line -> {
        ClientSingleton.getClassSingleton().disconnectCall(line);
        ClientSingleton.getClassSingleton().disconnectLine(line);
      });
    }

    if ((dialField != null) && (digit != 0)) {
      // The digit is shown before it is sent, and any exception from sendDigit is swallowed, so
      // the field can show digits that never reached the connector.
      String dialed = dialField.getText().toString() + digit;

      dialField.setText(dialed);

      try {
        ClientSingleton.getClassSingleton().getClientConnector().sendDigit(digit);
      } catch (Exception e) {
      }
    }
  }

  private void hideNumpad() {
    if (dialField != null) {
      dialField.setText("");
    }

    // Cleared at once rather than in onAnimationEnd, so toggling during the slide-down starts
    // showing the panel again.
    isNumpadShown = false;
    Animation animation = AnimationUtils.loadAnimation(ClientSingleton.getClassSingleton().getApplicationContext(), R.anim.bottom_down);
    animation.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationEnd(Animation animation) {
        isNumpadShown = false;
        // Once the animation finishes, this parks the panel below mainScreen and removes it from
        // layout, which matches the position numpadUpDown starts from.
        llNumpadLayout.layout(mainScreen.getLeft(), mainScreen.getBottom(), mainScreen.getRight(), screenHeight);
        llNumpadLayout.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationStart(Animation animation) {
      }
    });

    llNumpadLayout.startAnimation(animation);
  }

  public void numpadUpDown() {
    if (!isNumpadShown) {
      // The panel is placed below mainScreen and made visible before the bottom_up animation runs,
      // so the animation starts from that position.
      llNumpadLayout.layout(mainScreen.getLeft(), mainScreen.getBottom(), mainScreen.getRight(), screenHeight);
      llNumpadLayout.setVisibility(View.VISIBLE);
      Animation animation = AnimationUtils.loadAnimation(ClientSingleton.getClassSingleton().getApplicationContext(), R.anim.bottom_up);
      llNumpadLayout.startAnimation(animation);

      isNumpadShown = true;
    } else {
      hideNumpad();
    }
  }

  public boolean isNumpadShown() {
    return isNumpadShown;
  }

  private void setOnClickListeners(LinearLayout mainLayout) {
    mainLayout.findViewById(R.id.tv1).setOnClickListener(this);
    mainLayout.findViewById(R.id.tv2).setOnClickListener(this);
    mainLayout.findViewById(R.id.tv3).setOnClickListener(this);
    mainLayout.findViewById(R.id.tv4).setOnClickListener(this);
    mainLayout.findViewById(R.id.tv5).setOnClickListener(this);
    mainLayout.findViewById(R.id.tv6).setOnClickListener(this);
    mainLayout.findViewById(R.id.tv7).setOnClickListener(this);
    mainLayout.findViewById(R.id.tv8).setOnClickListener(this);
    mainLayout.findViewById(R.id.tv9).setOnClickListener(this);
    mainLayout.findViewById(R.id.tv10).setOnClickListener(this);
    mainLayout.findViewById(R.id.tv111).setOnClickListener(this);
    mainLayout.findViewById(R.id.tv110).setOnClickListener(this);
    mainLayout.findViewById(R.id.ivCloseNumpad).setOnClickListener(this);
    mainLayout.findViewById(R.id.ivNumpadReject).setOnClickListener(this);
  }
}
