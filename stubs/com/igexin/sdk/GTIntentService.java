// Stand-in for the Getui push SDK's GTIntentService. There is no push server here: whoever plays
// it (a test) starts the app's subclass with an intent carrying one of these extras, and the
// service hands it to the matching callback, then stops:
//   "pid" (int)            onReceiveServicePid
//   "payload" (byte[])     onReceiveMessageData, as a GTTransmitMessage
//   "clientid" (String)    onReceiveClientId
//   "online" (boolean)     onReceiveOnlineState
//   "cmd" (any)            onReceiveCommandResult, with a GTCmdMessage
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.hasExtra("pid")) {
                onReceiveServicePid(this, intent.getIntExtra("pid", 0));
            } else if (intent.hasExtra("payload")) {
                onReceiveMessageData(this, new GTTransmitMessage(intent.getByteArrayExtra("payload")));
            } else if (intent.hasExtra("clientid")) {
                onReceiveClientId(this, intent.getStringExtra("clientid"));
            } else if (intent.hasExtra("online")) {
                onReceiveOnlineState(this, intent.getBooleanExtra("online", false));
            } else if (intent.hasExtra("cmd")) {
                onReceiveCommandResult(this, new GTCmdMessage());
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
