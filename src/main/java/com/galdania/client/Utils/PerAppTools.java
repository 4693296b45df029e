/*
 * Decides which apps bypass the VPN. getDisabledPackages parses a comma-separated package list
 * stored under DISABLED_APPS, and configurePerApp applies it to a VpnService.Builder, always
 * excluding this app too. getInstalledApps lists the non-system apps other than this one that such
 * a list can be built from.
 */
package com.galdania.client.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.VpnService;

import java.util.ArrayList;
import java.util.List;

public class PerAppTools {

    /**
     * Splits the stored string on commas and drops empty entries. For example, ",a,,b" gives [a,
     * b], and an unset key (default "") gives an empty list.
     */
    public static List<String> getDisabledPackages(Context context) {
        String packageList = SharedPreferenceHelper.getSharedPreferenceString(context, "DISABLED_APPS", "");
        String[] allPackages = packageList.split(",");

        List<String> packages = new ArrayList<>();
        for (String packageName :
                allPackages) {
            if (!packageName.equals(""))
                packages.add(packageName);
        }
        return packages;
    }

    public static void configurePerApp(Context context, VpnService.Builder builder) {
        List<String> disabledPackages = getDisabledPackages(context);

        for (String packageName : disabledPackages) {
            // addDisallowedApplication throws for a package that is not installed, so a removed
            // app left in the saved list is skipped without stopping the loop.
            try {
                builder.addDisallowedApplication(packageName);
            } catch (Exception e) {
                // ignore
            }
        }
        // Disallowing this app keeps its own traffic outside the tunnel, whatever the saved list
        // contains.
        try {
            builder.addDisallowedApplication(context.getPackageName());
        } catch (Exception ignored) {
            // ignored
        }
    }

    public static List<InstalledPackage> getInstalledApps(Context context) {
        List<InstalledPackage> packages = new ArrayList<>();
        // Flags 0 requests only the basic PackageInfo fields used below.
        List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packInfos.size(); i++) {
            PackageInfo p = packInfos.get(i);
            if (!isSystemPackage(p) && !p.packageName.equals(context.getPackageName()) ) {
                InstalledPackage newInfo = new InstalledPackage();
                newInfo.appname = p.applicationInfo.loadLabel(context.getPackageManager()).toString();
                newInfo.pname = p.packageName;
                newInfo.versionName = p.versionName;
                newInfo.versionCode = p.versionCode;
                newInfo.icon = p.applicationInfo.loadIcon(context.getPackageManager());
                packages.add(newInfo);
            }
        }
        return packages;
    }

    /**
     * True when FLAG_SYSTEM is set, which marks apps installed in the device system image.
     */
    private static boolean isSystemPackage(PackageInfo pkgInfo) {
        return ( pkgInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM ) != 0 ;
    }
}
