/*
 * Forwards each new push token to the push manager that the application object supplies, so the
 * device is registered again whenever the token changes. The cast requires the running Application
 * to be that application class.
 */
package com.misalia.messefrankfurt.net.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.PushManager;

public class FcmInstanceIdService extends FirebaseMessagingService
{

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        sendRegistrationToServer();
    }

    private void sendRegistrationToServer()
    {
        // The token is read again from FirebaseInstanceId instead of using the value passed to
        // onNewToken.
        String existingToken = FirebaseInstanceId.getInstance().getToken();
        PushManager manager = ((MesseFrankfurtApp) getApplication()).getPushManager();
        manager.registerDevice(existingToken);
    }
}
