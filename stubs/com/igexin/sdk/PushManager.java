// Stand-in for the Getui push SDK's PushManager. There is no push server here: once the app has
// called both initialize and registerPushIntentService, it gives the device a client id and starts
// the registered service with it ("clientid", see GTIntentService). Server plays the push server
// for tests: it sends payloads through the registered service.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.security.SecureRandom;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private Context context;
    private Class<? extends GTIntentService> service;
    private String clientId;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context) {
        this.context = context.getApplicationContext();
        register();
    }

    public synchronized void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        this.service = service;
        register();
    }

    private void register() {
        if (context != null && service != null) {
            if (clientId == null) {
                SecureRandom random = new SecureRandom();
                // The client id here is 32 random hex digits kept until Server.reset(); Getui's
                // real id is assigned by its server.
                clientId = String.format("%016x%016x", random.nextLong(), random.nextLong());
            }
            context.startService(new Intent(context, service).putExtra("clientid", clientId));
        }
    }

    /** Plays the push server. */
    public static final class Server {

        /** Sends a payload (transmitted message) through the registered service. */
        public static void push(byte[] payload) {
            synchronized (INSTANCE) {
                if (INSTANCE.context == null || INSTANCE.service == null) {
                    throw new IllegalStateException("push is not registered");
                }
                INSTANCE.context.startService(new Intent(INSTANCE.context, INSTANCE.service).putExtra("payload", payload));
            }
        }

        /** Forgets the registration, as a fresh install. */
        public static void reset() {
            synchronized (INSTANCE) {
                INSTANCE.context = null;
                INSTANCE.service = null;
                INSTANCE.clientId = null;
            }
        }
    }
}
