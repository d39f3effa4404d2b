/*
 * Asks the user to confirm the device's lock-screen credential and reports the outcome to the
 * caller as an int extra "result" on a RESULT_OK reply: 0 when confirmed, 1 otherwise. Without a
 * secure keyguard it replies 1 at once, without prompting.
 */
package galveNor.DgtLockScreenHolder;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mitero.midgt.R;

import org.apache.cordova.CordovaActivity;

public class LockScreenMidgt extends CordovaActivity {

    /**
     * onActivityResult does not check this code, so any returning result is handled as the
     * credential check.
     */
    private int CODE_AUTHENTICATION_VERIFICATION = 241;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        KeyguardManager mKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (mKM.isKeyguardSecure()) {
            Intent i = mKM.createConfirmDeviceCredentialIntent("Ingrese la contraseña del dispositivo", "Contraseña");
            startActivityForResult(i, CODE_AUTHENTICATION_VERIFICATION);
        }else{
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result",1);
            setResult(RESULT_OK,returnIntent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent returnIntent = new Intent();
        // A cancelled or failed confirmation comes back as RESULT_CANCELED and is mapped to 1.
        if (resultCode == RESULT_OK) {
            returnIntent.putExtra("result",0);
        }else{
            returnIntent.putExtra("result",1);
        }
        setResult(RESULT_OK,returnIntent);
        finish();
    }

}
