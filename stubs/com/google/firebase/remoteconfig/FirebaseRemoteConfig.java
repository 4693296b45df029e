// Stand-in for Firebase Remote Config: there is no remote service here, so no key has a value.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    // The fetch completes at once with nothing new to activate.
    public Task<Void> fetch(long cacheSeconds) {
        return Tasks.forResult(null);
    }

    public boolean activateFetched() {
        return false;
    }

    // The service answers "" for a key with no value.
    public String getString(String key) {
        return "";
    }
}
