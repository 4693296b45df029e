// Stand-in for Firebase Remote Config: there is no remote service here, so the parameters published
// on the console are read from remote_config.json beside it (a JSON object of name -> string value).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private JSONObject mFetched;
    private JSONObject mActive = new JSONObject();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    // Reads the published parameters; the task fails with the exception when they can't be read.
    public Task<Void> fetch(long cacheSeconds) {
        try {
            mFetched = new JSONObject(Files.readString(Path.of("stubs/com/google/firebase/remoteconfig/remote_config.json")));
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    // Makes the fetched values the active ones; false when there was nothing fetched to activate.
    public boolean activateFetched() {
        if (mFetched == null)
            return false;
        mActive = mFetched;
        mFetched = null;
        return true;
    }

    // The service answers "" for a key with no value.
    public String getString(String key) {
        return mActive.optString(key);
    }
}
