/*
 * Creates a public channel from the form built by NewSessionActivity. The only requirement is a
 * non-empty name, so the party list may be empty. A thread-pool task reads the description and
 * passes name, parties, description and avatar file to createPublic in one call. It then adds the
 * current user to admins, sets parties, admins and the favourite flag on the result, broadcasts
 * OPEN_SESSION and sends a session update.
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

public class NewPublicSessionActivity extends NewSessionActivity{

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The base onCreate chooses a title from the intent extra; this always overrides it with
        // the public chat title.
        super.onCreate(savedInstanceState);
        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.new_public_chat);
    }

    @Override
    public void createGroup() {
        String groupName=((EditText)findViewById(R.id.etGroupName)).getText().toString();
        // An empty name is the only validation here; unlike the group variant, there is no minimum
        // party count.
        if (groupName.length()==0){
            ClientSingleton.showAlert(NewPublicSessionActivity.this,getString(R.string.group_warning1),getString(R.string.error_warning));
            return;
        }
        ThreadPoolManager.getInstance().execute(()->{
            try {
                // Read inside the task, so the description is whatever the field holds when the
                // task starts.
                String description = ((EditText) findViewById(R.id.etDescription)).getText().toString();
                File file=ivProfileAvatar.getAvatarFile();
                // The avatar file, possibly null, goes directly into createPublic rather than
                // through a separate setAvatar call.
                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().createPublic(groupName, parties, description, file);
                if (!admins.contains(ClientSingleton.getClassSingleton().getClientConnector().getUserId())){
                    admins.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                }
                sessionInfo.setParties(parties);
                sessionInfo.setAdmins(admins);
                sessionInfo.setProperty("isFavorite",isFavorite);
                Intent intent = new Intent(Constants.OPEN_SESSION);
                intent.putExtra("sessionId", sessionInfo.getSessionId());
                ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(intent);
                // file != null marks an avatar as supplied, without checking that the file exists.
                SendRequest.updateSession(this,sessionInfo,-1,new HashSet<>(),file!=null);
            } catch (Exception e) {
                Snackbar.make(findViewById(R.id.container_body), e.getMessage(), Snackbar.LENGTH_LONG).setAction(getString(R.string.error_warning), null).show();
                ClientSingleton.errorToLog(e);
            }
        });
        // Queued from the calling thread right after the task is submitted, so the 200 ms delay
        // does not wait for creation to finish.
        new Handler(getMainLooper()).postDelayed(this::finish,200);
    }
    
}
