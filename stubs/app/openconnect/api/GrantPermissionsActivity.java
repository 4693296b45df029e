// Stand-in for the OpenConnect engine: asks for VPN permission, then starts the service.
package app.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.openconnect.core.OpenVpnService;

public class GrantPermissionsActivity extends Activity {
    private static final int REQUEST_VPN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, REQUEST_VPN);
        } else {
            onActivityResult(REQUEST_VPN, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String key = getPackageName() + ".UUID";
            Intent intent = new Intent(this, OpenVpnService.class);
            intent.putExtra(key, getIntent().getStringExtra(key));
            startService(intent);
        }
        finish();
    }
}
