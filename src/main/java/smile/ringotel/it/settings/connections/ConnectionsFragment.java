/*
 * Lets the user view and change the server address and proxy stored through ClientSettings.
 * onCreateView fills two edit fields, showing the address without the default domain suffix.
 * save() reads the fields back and re-adds the suffix when the address has no dot. Only when the
 * address or proxy differs from the stored value does it store both and send a message to the
 * Handler made in onCreate, which reloads the app and calls doOnExit. save() needs onCreate and
 * onCreateView to have run first, because it uses mHandler and mView.
 */
package smile.ringotel.it.settings.connections;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

/**
 * Fragment с настройками подключения к серверу
 */

public class ConnectionsFragment extends Fragment {

    /**
     * Created in onCreate; handleMessage ignores the message contents, so any message sent to it
     * restarts the app.
     */
    private Handler mHandler;
    /**
     * Kept so save() can look up the edit fields after onCreateView; it is null until then.
     */
    private View mView;

    // Конструкторы

    public static ConnectionsFragment newInstance() {

        ConnectionsFragment fragment = new ConnectionsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ConnectionsFragment() {
    }

    // Переопределнный методы Fragment

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so the reload runs there after save() has returned.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // The reload comes before doOnExit, and both run only in reaction to a message
                // from save().
                MobileApplication.reloadApp();
                ClientSingleton.getClassSingleton().doOnExit();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Формируем разметку фрагмента

        mView = inflater.inflate(R.layout.fragment_settings_connection, container, false);

        // Показываем адрес без домена по умолчанию

        String oldAddress = ClientSettings.getDecryptParameter("keyAddress", "");
        // For example, a stored "office.pbxhost.example" is shown as "office"; replace removes the
        // suffix wherever it occurs, not only at the end.
        oldAddress = oldAddress.replace(".pbxhost.example","");
        // Set data

        ((EditText)mView.findViewById(R.id.etServerAddress)).setText(oldAddress);
        ((EditText)mView.findViewById(R.id.etServerProxy)).setText(
                ClientSettings.getDecryptParameter("keyProxy", ""));

        // Вернем разметку фрагмента

        return mView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // Сохранение и перезапуск

    public void save() {

        // Get values

        String newAddress = ((EditText)mView.findViewById(R.id.etServerAddress)).getText().toString();
        if (!newAddress.contains(".")) newAddress = newAddress + ".pbxhost.example";
        String newProxy = ((EditText)mView.findViewById(R.id.etServerProxy)).getText().toString();

        // Get old

        String oldAddress = ClientSettings.getDecryptParameter("keyAddress", "");
        String oldProxy = ClientSettings.getDecryptParameter("keyProxy", "");

        // Check

        if (!newAddress.equals(oldAddress) || !newProxy.equals(oldProxy)) {

            // Both values are written together, with an empty third argument.
            ClientSettings.setConnectionParameters(newAddress, newProxy, "");

            // Restart app

            Message msg = mHandler.obtainMessage();
            msg.arg1 = 1;
            // The message is queued, so the restart starts only after save() returns to its
            // caller.
            mHandler.sendMessage(msg);
        }
    }
}
