package com.miterio.idexpert;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.function.BooleanSupplier;

import standin.RegistrationServer;

/** What the job tests share: the stand-in server, the network state and waiting for requests. */
public final class TestSupport {

    private TestSupport() {
    }

    /** A new stand-in server on a free port; stop it when the test ends. */
    public static RegistrationServer startServer() throws Exception {
        return new RegistrationServer("target/stand-in.p12", 0);
    }

    public static String url(RegistrationServer server, String path) {
        return "https://localhost:" + server.getPort() + path;
    }

    /** Sets whether the active network has a Wi-Fi transport, as the screens check it. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper until the condition holds (background requests end there), at most 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
