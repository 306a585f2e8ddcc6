/*
 * Creates a private group chat from the form built by NewSessionActivity. It needs a non-empty
 * party list, a group name and at least two parties before doing any work. A thread-pool task then
 * creates the session on the client connector and adds the current user to the admins. It applies
 * the name and favourite flag, uploads the chosen avatar file if one exists, broadcasts
 * OPEN_SESSION with the new id and sends a session update. After the try block the task posts
 * finish to the main looper with a 200 ms delay.
 */
package smile.ringotel.it.sessions.groupsessions.groupsessions.newgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.HashSet;

import smile.android.api.client.Constants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;

public class NewGroupSessionActivity extends NewSessionActivity{

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The base onCreate runs first so the title view exists; the title it picked from the
        // isPublicChannel extra is then replaced.
        super.onCreate(savedInstanceState);
        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.group_settings_);
    }

    @Override
    public void createGroup() {
        // An empty party list gets the generic group warning dialog instead of the field-specific
        // alerts below.
        if (parties.isEmpty()){
            showAlert();
            return;
        }
        String groupName=((EditText)findViewById(R.id.etGroupName)).getText().toString();
        if (groupName.length()==0){
            ClientSingleton.showAlert(NewGroupSessionActivity.this,getString(R.string.group_warning1),getString(R.string.error_warning));
            return;
        } else if (parties.size()<2){
            ClientSingleton.showAlert(NewGroupSessionActivity.this,getString(R.string.group_warning2),getString(R.string.error_warning));
            return;
        }
       
        // groupName is captured by the lambda, while parties, admins and isFavorite are read from
        // the activity fields when the task actually runs.
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().createSession(parties, groupName);
                // Adds the current user to admins only if missing, so the creator is included
                // without a duplicate entry.
                if (!admins.contains(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) {
                    admins.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                }
                sessionInfo.setAdmins(admins);
                sessionInfo.setName(groupName);
                sessionInfo.setProperty("isFavorite",isFavorite);

                // The avatar can only be uploaded after creation, because setAvatar takes the
                // returned SessionInfo.
                File file = ivProfileAvatar.getAvatarFile();
                if (file != null && file.exists()) {
                    ClientSingleton.getClassSingleton().getClientConnector().setAvatar(sessionInfo, file);
                }

                Intent intent = new Intent(Constants.OPEN_SESSION);
                intent.putExtra("sessionId", sessionInfo.getSessionId());
                ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(intent);
                // The last argument is file != null, so an avatar that was chosen but whose file
                // does not exist still counts as supplied.
                SendRequest.updateSession(this, sessionInfo, -1, new HashSet<>(), file != null);
            } catch (Exception e) {
                Snackbar.make(findViewById(R.id.container_body), e.getMessage(), Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.error_warning), null).show();
                ClientSingleton.errorToLog(e);
            }

            // Posting to the main looper moves finish back onto the UI thread after the broadcast
            // and update have been sent.
            new Handler(getMainLooper()).postDelayed(this::finish, 200);
        });
    }
    
}
