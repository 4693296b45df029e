/*
 * Holds one installed app's label, package name, version and icon for
 * PerAppTools.getInstalledApps; prettyPrint logs the text fields tab-separated.
 */
package com.galdania.client.Utils;

import android.graphics.drawable.Drawable;
import android.util.Log;

public class InstalledPackage {
    public String appname = "";
    public String pname = "";
    public String versionName = "";
    public int versionCode = 0;
    public Drawable icon;

    public void prettyPrint() {
        Log.d("TunnelCore", appname + "\t" + pname
                + "\t" + versionName + "\t" + versionCode);
    }
}
