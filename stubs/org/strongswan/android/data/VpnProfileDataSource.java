// Stand-in for strongSwan's VpnProfileDataSource: keeps VpnProfiles in an SQLite table of the app.
package org.strongswan.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VpnProfileDataSource {
    private static final String[] COLUMNS = {"uuid", "name", "gateway", "username", "password", "dns", "flags", "type"};
    private final SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDatabase;

    public VpnProfileDataSource(Context context) {
        mHelper = new SQLiteOpenHelper(context, "strongswan.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE profiles (uuid TEXT PRIMARY KEY, name TEXT, gateway TEXT, username TEXT,"
                        + " password TEXT, dns TEXT, flags INTEGER, type TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public VpnProfileDataSource open() {
        mDatabase = mHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mHelper.close();
    }

    public boolean insertProfile(VpnProfile p) {
        ContentValues v = new ContentValues();
        v.put("uuid", p.getUUID().toString());
        v.put("name", p.getName());
        v.put("gateway", p.getGateway());
        v.put("username", p.getUsername());
        v.put("password", p.getPassword());
        v.put("dns", p.getDnsServers());
        v.put("flags", p.getFlags());
        v.put("type", p.getVpnType() == null ? null : p.getVpnType().name());
        // A boolean reports success here, whereas strongSwan's insertProfile returns the profile
        // with its new row id, or null on failure.
        return mDatabase.insert("profiles", null, v) != -1;
    }

    public boolean deleteVpnProfile(VpnProfile profile) {
        return mDatabase.delete("profiles", "uuid = ?", new String[]{profile.getUUID().toString()}) > 0;
    }

    public VpnProfile getVpnProfile(String uuid) {
        List<VpnProfile> found = query("uuid = ?", new String[]{uuid});
        return found.isEmpty() ? null : found.get(0);
    }

    public List<VpnProfile> getAllVpnProfiles() {
        return query(null, null);
    }

    private List<VpnProfile> query(String selection, String[] args) {
        List<VpnProfile> list = new ArrayList<>();
        try (Cursor c = mDatabase.query("profiles", COLUMNS, selection, args, null, null, null)) {
            while (c.moveToNext()) {
                VpnProfile p = new VpnProfile();
                p.setUUID(UUID.fromString(c.getString(0)));
                p.setName(c.getString(1));
                p.setGateway(c.getString(2));
                p.setUsername(c.getString(3));
                p.setPassword(c.getString(4));
                p.setDnsServers(c.getString(5));
                p.setFlags(c.getInt(6));
                p.setVpnType(c.isNull(7) ? null : VpnType.valueOf(c.getString(7)));
                list.add(p);
            }
        }
        return list;
    }
}
