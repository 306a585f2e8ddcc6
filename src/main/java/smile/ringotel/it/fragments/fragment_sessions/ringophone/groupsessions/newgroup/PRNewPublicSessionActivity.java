/*
 * Creates a public chat, for which a name is the only requirement and the participant list may be
 * empty. onCreate hides the switch and favorite rows. createGroup passes the name, participants,
 * description and avatar to createPublic on a ThreadPoolManager worker. It then sets admins,
 * parties and the favorite flag on the returned SessionInfo, broadcasts OPEN_SESSION and sends
 * updateSession.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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

public class PRNewPublicSessionActivity extends PRNewSessionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.new_public_chat);
        findViewById(R.id.llSwLabel1).setVisibility(View.GONE);
        findViewById(R.id.llFavorite).setVisibility(View.GONE);

        // The description row's visibility still follows the base class's isPublicChannel extra;
        // only its cursor color is set here.
        ClientSingleton.getClassSingleton().setCursorColor((EditText) findViewById(R.id.etDescription),
                ContextCompat.getColor(this, R.color.white));
    }

    @Override
    public void createGroup() {

        String name = ((EditText) findViewById(R.id.etGroupName)).getText().toString();
        // There is no participant-count check here, unlike the group screen; an empty name is the
        // only rejection.
        if (name.length() == 0) {
            ClientSingleton.showAlert(this, getString(R.string.group_warning1), getString(R.string.error_warning));
            return;
        }
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                String descripton = ((EditText) findViewById(R.id.etDescription)).getText().toString();
                // The avatar goes straight into createPublic and is null when none was picked;
                // whether it is present also becomes the last flag of updateSession.
                File avatar = ivProfileAvatar.getAvatarFile();
                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().createPublic(name,
                        parties, descripton, avatar);

                if (!admins.contains(ClientSingleton.getClassSingleton().getClientConnector().getUserId()))
                    admins.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());

                sessionInfo.setParties(parties);
                sessionInfo.setAdmins(admins);
                // Parties, admins and the favorite flag are set only on the returned object, after
                // the session has been created.
                sessionInfo.setProperty("isFavorite", isFavorite);

                Intent intent = new Intent(Constants.OPEN_SESSION);
                intent.putExtra("sessionId", sessionInfo.getSessionId());
                ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(intent);

                SendRequest.updateSession(this, sessionInfo, -1, new HashSet<>(), avatar != null);
            }
            catch (Exception e) {
                Snackbar.make(findViewById(R.id.container_body), e.getMessage(), Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.error_warning), null).show();
                MobileApplication.errorToLog(e);
            }
        });
        // Scheduled on the UI thread right after the worker is queued, so the activity finishes
        // 200 ms later whether or not the worker has completed.
        new Handler(getMainLooper()).postDelayed(this::finish, 200);
    }
}
