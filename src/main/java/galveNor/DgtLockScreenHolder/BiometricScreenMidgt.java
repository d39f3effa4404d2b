/*
 * Shows a biometric prompt, with the device credential allowed as a fallback, as soon as the
 * screen is created, and reports the outcome to the calling activity. Every ending sets RESULT_OK
 * with an int extra "result": 0 after success, -1 after an authentication error or a back press;
 * the screen then finishes. A single-thread executor created in onCreate runs the prompt callbacks
 * and is shut down in onDestroy.
 */
package galveNor.DgtLockScreenHolder;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;

import com.mitero.midgt.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BiometricScreenMidgt extends AppCompatActivity {
    private ExecutorService executor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                Intent returnIntent = new Intent();
                // -1 marks cancellation; the caller must read this extra, since the result code is
                // RESULT_OK in every case.
                returnIntent.putExtra("result",-1);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        };
        this.getOnBackPressedDispatcher().addCallback(this, callback);

        executor = Executors.newSingleThreadExecutor();

        // The callbacks below run on the executor thread, not the main thread.
        BiometricPrompt biometricPrompt = new BiometricPrompt(BiometricScreenMidgt.this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public  void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result",-1);
                setResult(RESULT_OK, returnIntent);
                finish();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result",0);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        // Allowing the device credential lets users without enrolled biometrics unlock with their
        // PIN, pattern or password.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Desbloquea miDGT.")
                .setDescription("Utiliza tu huella para acceder a miDGT.")
                .setDeviceCredentialAllowed(true)
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    @Override
    protected void onDestroy() {
        // The prompt's thread ends with the screen; a recreated screen starts its own.
        executor.shutdown();
        super.onDestroy();
    }
}
