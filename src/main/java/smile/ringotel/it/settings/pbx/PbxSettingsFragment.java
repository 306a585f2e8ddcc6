/*
 * Edits PBX call options: forwarding for all calls, when unregistered, when busy and on no answer
 * (with a timeout), plus voicemail, call recording, intercept denial and barge-in denial.
 * onCreateView finds the widgets and loads the option map on a worker thread. It then posts back
 * to the handler, which stores the map in options and calls setParameters to draw each checkbox
 * and number field. Each toggle's on/off state lives as an Integer tag of 0 or 1 on both the icon
 * and its row. onClickItem flips these tags; save reads them through updateMap, merges the result
 * into options and writes it on a worker thread.
 */
package smile.ringotel.it.settings.pbx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.ringotel.it.R;

public class PbxSettingsFragment extends Fragment implements View.OnClickListener {


    /**
     * Created with the fragment, so posted work runs on that thread's looper. That is where the
     * loaded options are applied to the views.
     */
    private Handler mHandler = new Handler();

    private EditText etTrBAllCalls;
    private EditText etTrBusy;
    private EditText etTrBInaccessible;
    private EditText etTrNoanswer;
    private EditText etTrWaiting;

    /**
     * Each MyImageView shows the checked or unchecked bitmap. Its tag mirrors the tag of its
     * matching LinearLayout row below.
     */
    private MyImageView cbTrBAllCalls;
    private MyImageView cbTrBusy;
    private MyImageView cbTrBInaccessible;
    private MyImageView cbTrNoanswer;

    private MyImageView cbTrVoisemail;
    private MyImageView cbTrRecordcall;

    private MyImageView cbTrCancelIntercept;
    private MyImageView cbTrCancelBargein;


    /**
     * These row tags hold the 0/1 state that onClickItem and updateMap read. They are set only by
     * setParameters and onClickItem.
     */
    private LinearLayout tvTrBAllCalls;
    private LinearLayout tvTrBusy;
    private LinearLayout tvTrBInaccessible;
    private LinearLayout tvTrNoanswer;

    private LinearLayout tvTrVoisemail;
    private LinearLayout tvTrRecordcall;

    private LinearLayout tvTrCancelIntercept;
    private LinearLayout tvTrCancelBargein;
    private LinearLayout tvTrWaiting;


    /**
     * Null until the background load posts its result. onClickItem uses this to tell whether the
     * view tags have been set yet.
     */
    Map options;
    private Context context;


    /**
     * Collects the values taken from the widgets before they are merged into options. Keys stay
     * between saves, and each updateMap call overwrites them.
     */
    Hashtable<String, Object> map = new Hashtable<String, Object>();

    public static PbxSettingsFragment newInstance() {
        PbxSettingsFragment fragment = new PbxSettingsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater lif, ViewGroup container, Bundle savedInstanceState) {
        View root = lif.inflate(R.layout.settings_fragment_pbx, container, false /* attachToRoot */);

        // The numeric suffixes follow the layout, not the order of the fields: 2 is "inaccessible"
        // and 3 is "busy". The switch in onClick uses the same mapping.
        cbTrBAllCalls = (MyImageView)root.findViewById(R.id.ivSett1);
        etTrBAllCalls = (EditText)root.findViewById(R.id.etSett1);

        cbTrBInaccessible = (MyImageView)root.findViewById(R.id.ivSett2);
        etTrBInaccessible = (EditText)root.findViewById(R.id.etSett2);

        cbTrBusy = (MyImageView)root.findViewById(R.id.ivSett3);
        etTrBusy = (EditText)root.findViewById(R.id.etSett3);

        cbTrNoanswer = (MyImageView)root.findViewById(R.id.ivSett4);
        etTrNoanswer = (EditText)root.findViewById(R.id.etSett4);

        etTrWaiting = (EditText)root.findViewById(R.id.etSett41);

        cbTrVoisemail = (MyImageView)root.findViewById(R.id.ivSett5);

        cbTrRecordcall = (MyImageView) root.findViewById(R.id.ivSett6);

        cbTrCancelIntercept = (MyImageView) root.findViewById(R.id.ivSett7);

        cbTrCancelBargein = (MyImageView) root.findViewById(R.id.ivSett8);

        tvTrBAllCalls = (LinearLayout) root.findViewById(R.id.tvSett1);
        tvTrBInaccessible = (LinearLayout) root.findViewById(R.id.tvSett2);
        tvTrBusy = (LinearLayout) root.findViewById(R.id.tvSett3);
        tvTrNoanswer = (LinearLayout)root.findViewById(R.id.tvSett4);
        tvTrVoisemail = (LinearLayout) root.findViewById(R.id.tvSett5);
        tvTrRecordcall = (LinearLayout) root.findViewById(R.id.tvSett6);
        // When the connector cannot record, the recording row is hidden and its tag is never set.
        // setParameters and updateMap both check canRecord again before touching it.
        if (!ClientSingleton.getClassSingleton().getClientConnector().canRecord()) {
            tvTrRecordcall.setVisibility(View.GONE);
        }
        tvTrCancelIntercept = (LinearLayout) root.findViewById(R.id.tvSett7);
        tvTrCancelBargein = (LinearLayout) root.findViewById(R.id.tvSett8);

        setOnClickListeners(root);

        // load options and setup parameters
        ThreadPoolManager.getInstance().execute(() -> {
            // A null result is replaced by an empty map, so setParameters gets false or "" for
            // every key instead of failing.
            Map loaded = ClientSingleton.getClassSingleton().getClientConnector().getOptions();
            if (loaded == null)
                loaded = new HashMap();
            final Map result = loaded;
            ClientSingleton.toLog(toString(), "options=" + result);
            // The views may only be changed on the UI thread, so options is assigned and the
            // widgets are filled inside the posted Runnable.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    options = result;
                    setParameters();
                }
            });
        });

        TextView tvPrompt = root.findViewById(R.id.tvPrompt);
        tvPrompt.setPaintFlags(tvPrompt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvPrompt.setOnClickListener(v -> {
            // Uses the Context stored in onAttach.
            new RecordPromptActivity(context).show();
        });

        return root;
    }

    /**
     * Relies on options already being loaded. Keys that are in options but not in map keep their
     * loaded values.
     */
    public void save() {

        // Copies the current widget state into map before the merge, so edits typed into the
        // number fields are included.
        updateMap();

        // update options from map
        for (Enumeration<String> e = map.keys(); e.hasMoreElements();) {
            String key = e.nextElement();
            Object value = map.get(key);
            options.put(key, value);
        }

        ClientSingleton.toLog(toString(), "options=" + options);
       
        // The write runs off the UI thread. Any exception, including one from setState, is only
        // printed.
        ThreadPoolManager.getInstance().execute(()->{
            try {
                ClientSingleton.getClassSingleton().getClientConnector().setOptions(options);

                // The map value is a Boolean, so the null check guards the unboxing cast. The
                // extra state request is sent only when all-calls forwarding is being saved as on.
                if (map.get("fwdall") != null && (boolean) map.get("fwdall")) {
                    SendRequest.setState(context, 2, "");
                }

            }catch(Exception e){e.printStackTrace();}

        });
    }

    /**
     * Must run after options is assigned. Apart from the hidden recording row, it gives every
     * toggle view the Integer tag that later casts to int expect.
     */
    final void setParameters() {

        // get bitmaps
        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
        Bitmap checkOn = imageCache.getSvgBitmap(R.raw.ic_check);
        Bitmap checkOff = imageCache.getSvgBitmap(R.raw.ic_uncheck);

        // set parameters
        boolean b = getBoolean("fwdall");
        cbTrBAllCalls.setImageBitmap(b ? checkOn : checkOff);
        cbTrBAllCalls.setTag(b ? 1 : 0);
        tvTrBAllCalls.setTag(b ? 1 : 0);
        etTrBAllCalls.setText(getString("fwdallnumber"));
        etTrBAllCalls.setEnabled(b);

        b = getBoolean("fwdnreg");
        cbTrBInaccessible.setImageBitmap(b ? checkOn : checkOff);
        cbTrBInaccessible.setTag(b ? 1 : 0);
        tvTrBInaccessible.setTag(b ? 1 : 0);
        etTrBInaccessible.setText(getString("fwdnregnumber"));
        etTrBInaccessible.setEnabled(b);

        b = getBoolean("fwdbusy");
        cbTrBusy.setImageBitmap(b ? checkOn : checkOff);
        cbTrBusy.setTag(b ? 1 : 0);
        tvTrBusy.setTag(b ? 1 : 0);
        etTrBusy.setText(getString("fwdbusynumber"));
        etTrBusy.setEnabled(b);

        b = getBoolean("fwdnans");
        cbTrNoanswer.setImageBitmap(b ? checkOn : checkOff);
        cbTrNoanswer.setTag(b ? 1 : 0);
        tvTrNoanswer.setTag(b ? 1 : 0);
        etTrNoanswer.setText(getString("fwdnansnumber"));
        etTrNoanswer.setEnabled(b);

        // The timeout field follows the no-answer toggle, so it reuses b from "fwdnans".
        etTrWaiting.setText(getString("fwdtimeout"));
        etTrWaiting.setEnabled(b);

        b = getBoolean("voicemail");
        cbTrVoisemail.setImageBitmap(b ? checkOn : checkOff);
        cbTrVoisemail.setTag(b ? 1 : 0);
        tvTrVoisemail.setTag(b ? 1 : 0);

        if (ClientSingleton.getClassSingleton().getClientConnector().canRecord()) {
            b = getBoolean("recording");
            cbTrRecordcall.setImageBitmap(b ? checkOn : checkOff);
            cbTrRecordcall.setTag(b ? 1 : 0);
            tvTrRecordcall.setTag(b ? 1 : 0);
        }

        b = getBoolean("pickupdeny");
        cbTrCancelIntercept.setImageBitmap(b ? checkOn : checkOff);
        cbTrCancelIntercept.setTag(b ? 1 : 0);
        tvTrCancelIntercept.setTag(b ? 1 : 0);

        b = getBoolean("monitordeny");
        cbTrCancelBargein.setImageBitmap(b ? checkOn : checkOff);
        cbTrCancelBargein.setTag(b ? 1 : 0);
        tvTrCancelBargein.setTag(b ? 1 : 0);
    }

    /**
     * The options null check also means the tags have not been set yet. setParameters runs right
     * after options is assigned on the UI thread, so every cast below sees an Integer tag.
     */
    private void onClickItem(final String id) {

        if (options == null)
            return;

        // get bitmaps
        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
        Bitmap checkOn = imageCache.getSvgBitmap(R.raw.ic_check);
        Bitmap checkOff = imageCache.getSvgBitmap(R.raw.ic_uncheck);

        if (id.equals("PBX_TR_B_ALLCALLS")) {
            // Flips the state: a tag of 1 gives (1)^1 = 0 (off), and a tag of 0 gives 0^1 = 1
            // (on). Turning a forward off also clears its number.
            int b = (((int)tvTrBAllCalls.getTag() == 1) ? 1 : 0) ^ 1;
            cbTrBAllCalls.setImageBitmap(b == 0 ? checkOff : checkOn);
            cbTrBAllCalls.setTag(b);
            tvTrBAllCalls.setTag(b);
            etTrBAllCalls.setEnabled(b == 1);
            if (b == 0)
                etTrBAllCalls.setText("");
        } else if (id.equals("PBX_TR_B_BUSY")) {
            int b = (((int)tvTrBusy.getTag() == 1) ? 1 : 0) ^ 1;
            cbTrBusy.setImageBitmap(b == 0 ? checkOff : checkOn);
            cbTrBusy.setTag(b);
            tvTrBusy.setTag(b);
            etTrBusy.setEnabled(b == 1);
            if (b == 0)
                etTrBusy.setText("");
        } else if (id.equals("PBX_TR_B_INACCESSIBLE")) {
            int b = (((int)tvTrBInaccessible.getTag() == 1) ? 1 : 0) ^ 1;
            cbTrBInaccessible.setImageBitmap(b == 0 ? checkOff : checkOn);
            cbTrBInaccessible.setTag(b);
            tvTrBInaccessible.setTag(b);
            etTrBInaccessible.setEnabled(b == 1);
            if (b == 0)
                etTrBInaccessible.setText("");
        } else if (id.equals("PBX_TR_B_NOANSWER")) {
            int b = (((int)tvTrNoanswer.getTag() == 1) ? 1 : 0) ^ 1;
            cbTrNoanswer.setImageBitmap(b == 0 ? checkOff : checkOn);
            cbTrNoanswer.setTag(b);
            tvTrNoanswer.setTag(b);
            etTrNoanswer.setEnabled(b == 1);
            // The timeout field is enabled along with the no-answer number. Switching the toggle
            // off resets the timeout to "30".
            etTrWaiting.setEnabled(b == 1);
            if (b == 0) {
                etTrNoanswer.setText("");
                etTrWaiting.setText("30");
            }
        } else if (id.equals("PBX_TR_VOICEMAIL")) {
            int b = (((int)tvTrVoisemail.getTag() == 1) ? 1 : 0) ^ 1;
            cbTrVoisemail.setImageBitmap(b == 0 ? checkOff : checkOn);
            cbTrVoisemail.setTag(b);
            tvTrVoisemail.setTag(b);
            map.put("voicemail", 1 == b);
        } else if (id.equals("PBX_TR_RECORD_CALL")) {
            int b = (((int)tvTrRecordcall.getTag() == 1) ? 1 : 0) ^ 1;
            cbTrRecordcall.setImageBitmap(b == 0 ? checkOff : checkOn);
            cbTrRecordcall.setTag(b);
            tvTrRecordcall.setTag(b);
        } else if (id.equals("PBX_TR_CANCEL_INTERCEPT")) {
            int b = (((int)tvTrCancelIntercept.getTag() == 1) ? 1 : 0) ^ 1;
            cbTrCancelIntercept.setImageBitmap(b == 0 ? checkOff : checkOn);
            cbTrCancelIntercept.setTag(b);
            tvTrCancelIntercept.setTag(b);
        } else if (id.equals("PBX_TR_CANCEL_BARGE_IN")) {
            int b = (((int)tvTrCancelBargein.getTag() == 1) ? 1 : 0) ^ 1;
            cbTrCancelBargein.setImageBitmap(b == 0 ? checkOff : checkOn);
            cbTrCancelBargein.setTag(b);
            tvTrCancelBargein.setTag(b);
        }
    }

    /**
     * Builds the values save sends, using the same option keys that setParameters reads. Texts are
     * stored as strings, so "fwdtimeout" is saved as text even if it was loaded as a number.
     */
    private void updateMap() {
        boolean b = (int)tvTrBAllCalls.getTag() == 1;
        map.put("fwdall", b);
        map.put("fwdallnumber", etTrBAllCalls.getText().toString());

        b = (int)tvTrBusy.getTag() == 1;
        map.put("fwdbusy", b);
        map.put("fwdbusynumber", etTrBusy.getText().toString());

        b = (int)tvTrBInaccessible.getTag() == 1;
        map.put("fwdnreg", b);
        map.put("fwdnregnumber", etTrBInaccessible.getText().toString());

        b = (int)tvTrNoanswer.getTag() == 1;
        map.put("fwdnans", b);
        map.put("fwdnansnumber", etTrNoanswer.getText().toString());
        map.put("fwdtimeout", etTrWaiting.getText().toString());

        b = (int)tvTrVoisemail.getTag() == 1;
        map.put("voicemail", b);

        // Because of the short-circuit, the untagged recording row is never cast when recording is
        // unavailable, and "recording" is then saved as false.
        b = ClientSingleton.getClassSingleton().getClientConnector().canRecord() && (int)tvTrRecordcall.getTag() == 1;
        map.put("recording", b);

        b = (int)tvTrCancelIntercept.getTag() == 1;
        map.put("pickupdeny", b);

        b = (int)tvTrCancelBargein.getTag() == 1;
        map.put("monitordeny", b);
    }


    private boolean getBoolean(final String key) {

        // A missing key gives false. A value stored as anything other than a Boolean throws
        // ClassCastException.
        Boolean value = (Boolean) options.get(key);
        return value == null ? false : value;
    }

    private String getString(final String key) {

        String value = null;
        // Any value is turned into text with toString; for example, a stored number 30 fills the
        // field as "30". A missing key gives "".
        if (options.get(key) != null)
            value = options.get(key).toString();
        return (value == null ? "" : value);
    }

    @Override
    public void onAttach(Context context) {
        // Kept for the prompt dialog and for SendRequest.setState in save.
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // Tapping the icon or its row triggers the same toggle. Ids not listed, such as other
        // containers that setOnClickListeners also registered, fall through and do nothing.
        switch (id) {
            case R.id.ivSett1:
            case R.id.tvSett1:
                onClickItem("PBX_TR_B_ALLCALLS");
                break;
            case R.id.ivSett2:
            case R.id.tvSett2:
                onClickItem("PBX_TR_B_INACCESSIBLE");
                break;
            case R.id.ivSett3:
            case R.id.tvSett3:
                onClickItem("PBX_TR_B_BUSY");
                break;
            case R.id.ivSett4:
            case R.id.tvSett4:
                onClickItem("PBX_TR_B_NOANSWER");
                break;
            case R.id.ivSett5:
            case R.id.tvSett5:
                onClickItem("PBX_TR_VOICEMAIL");
                break;
            case R.id.ivSett6:
            case R.id.tvSett6:
                onClickItem("PBX_TR_RECORD_CALL");
                break;
            case R.id.ivSett7:
            case R.id.tvSett7:
                onClickItem("PBX_TR_CANCEL_INTERCEPT");
                break;
            case R.id.ivSett8:
            case R.id.tvSett8:
                onClickItem("PBX_TR_CANCEL_BARGE_IN");
                break;
        }

    }

    private void setOnClickListeners(View root) {

        // Every descendant that is a MyImageView or a LinearLayout gets this fragment as its click
        // listener, except one with id android.R.id.home. onClick then filters by id.
        ArrayList<View>views = ClientSingleton.getClassSingleton().getAllChildren(root);
        if (views != null) {
            for (View view : views) {
                if (view != null && view.getId() != android.R.id.home) {
                    if (view instanceof MyImageView) {
                        ((MyImageView)view).setOnClickListener(this);
                        continue;
                    }
                    if (view instanceof LinearLayout) {
                        ((LinearLayout)view).setOnClickListener(this);
                        continue;
                    }
                }
            }
        }

    }
}
