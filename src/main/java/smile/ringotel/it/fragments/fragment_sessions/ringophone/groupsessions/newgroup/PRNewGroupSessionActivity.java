/*
 * Creates a private group chat from the participants, admins and favorite flag collected by
 * PRNewSessionActivity. createGroup validates on the UI thread, then does the server calls on a
 * ThreadPoolManager worker: create the session, store the favorite property, upload an avatar if
 * one was picked, set admins and name on the returned SessionInfo, broadcast OPEN_SESSION and send
 * updateSession. The screen closes itself once the worker is done, whether it succeeded or failed.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.HashSet;

import smile.android.api.client.Constants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class PRNewGroupSessionActivity extends PRNewSessionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // super.onCreate sets the layout and all listeners, so it must run before the title view
        // can be found here.
        super.onCreate(savedInstanceState);

        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.group_settings_);
    }

    @Override
    public void createGroup() {

        // Checks run in this order: no participants shows the shared help dialog, then an empty
        // name, then fewer than two participants. For example, one participant with the name
        // "Team" passes the first two checks and gets group_warning2.
        if (parties.isEmpty()){
            showAlert();
            return;
        }
        String name = ((EditText) findViewById(R.id.etGroupName)).getText().toString();
        if (name.length() == 0) {
            ClientSingleton.showAlert(this, getString(R.string.group_warning1), getString(R.string.error_warning));
            return;
        }
        if (parties.size() < 2) {
            ClientSingleton.showAlert(this, getString(R.string.group_warning2), getString(R.string.error_warning));
            return;
        }
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().createSession(parties, name);
                // Adds the current user to admins only if absent, so a user already picked as
                // admin is not listed twice.
                if (!admins.contains(ClientSingleton.getClassSingleton().getClientConnector().getUserId()))
                    admins.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                // Kept by the server, as the group info screen does; a local property is replaced by its next push.
                ClientSingleton.getClassSingleton().getClientConnector().setSessionProperty(sessionInfo, "isFavorite", isFavorite);

                File avatar = ivProfileAvatar.getAvatarFile();
                if (avatar != null && avatar.exists()) {
                    MobileApplication.toLog(this.toString(),"file=" + avatar);
                    ClientSingleton.getClassSingleton().getClientConnector().setAvatar(sessionInfo, avatar);
                }
                // Set after the calls above, whose pushes replace the session's fields, so that
                // updateSession sends them.
                sessionInfo.setAdmins(admins);
                sessionInfo.setName(name);
                Intent intent = new Intent(Constants.OPEN_SESSION);
                intent.putExtra("sessionId", sessionInfo.getSessionId());
                ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(intent);
                // The last flag tells updateSession whether an avatar file was picked, even when
                // the upload above was skipped because that file did not exist.
                SendRequest.updateSession(this, sessionInfo, -1, new HashSet<>(), avatar != null);
            }
            catch (Exception e) {
                Snackbar.make(findViewById(R.id.container_body), e.getMessage(), Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.error_warning), null).show();
                MobileApplication.errorToLog(e);
            }
            // Posted from the worker after the try block, so the activity finishes 200 ms after
            // the work ends on both the success and the failure path.
            new Handler(getMainLooper()).postDelayed(this::finish, 200);
        });
    }
}
