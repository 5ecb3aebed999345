/*
 * Stand-in for the phone's biometric prompt and sensor. Robolectric's own ShadowBiometricPrompt
 * answers a touch with no CryptoObject, where the platform hands back the one given to
 * authenticate; WalletSecurity needs that cipher. This shadow keeps the open session and lets a
 * test or the start touch the sensor, make the prompt fail or tap its negative button.
 */
package eu.norlabex.host;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(BiometricPrompt.class)
public class BiometricSensor {
    private static BiometricPrompt.CryptoObject crypto;
    private static BiometricPrompt.AuthenticationCallback callback;
    private static Executor executor;
    private static BiometricPrompt prompt;
    @RealObject private BiometricPrompt realPrompt;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
            Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        // Unlike the platform, which rejects a null crypto object with IllegalArgumentException,
        // this stub keeps it, so touch then hands back a null CryptoObject; no dialog is shown.
        BiometricSensor.executor = executor;
        BiometricSensor.callback = callback;
        BiometricSensor.crypto = crypto;
        prompt = realPrompt;
        cancel.setOnCancelListener(BiometricSensor::reset);
    }

    /** Whether a prompt is showing. */
    public static boolean showing() {
        return callback != null;
    }

    /** A recognised finger on the sensor. */
    public static void touch() {
        BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(
            crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        BiometricPrompt.AuthenticationCallback touched = callback;
        Executor target = executor;
        reset();
        target.execute(() -> touched.onAuthenticationSucceeded(result));
    }

    public static void error(int code, String message) {
        BiometricPrompt.AuthenticationCallback failed = callback;
        Executor target = executor;
        reset();
        target.execute(() -> failed.onAuthenticationError(code, message));
    }

    /** A tap on the negative button, which the platform hands to that button's listener alone. */
    public static void negative() {
        Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
        Executor target = ReflectionHelpers.getField(button, "executor");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
        reset();
        target.execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
    }

    static void reset() {
        crypto = null;
        callback = null;
        executor = null;
        prompt = null;
    }
}
