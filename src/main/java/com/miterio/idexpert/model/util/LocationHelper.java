/*
 * Returns the device's last network-provider location when location permission is held, and
 * otherwise asks the user in a confirm dialog whether to request permission. Either fine or coarse
 * permission is enough for the lookup, but the request asks for fine. A neutral answer is
 * remembered in default shared preferences, after which the dialog no longer appears.
 */
package com.miterio.idexpert.model.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.miterio.idexpert.R;
import com.miterio.idexpert.model.data.Constants;
import com.miterio.idexpert.model.view.DialogHelper;

public class LocationHelper {
    public static Location getLastLocation(final Activity activity) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        DialogHelper dialogHelper = new DialogHelper(activity);
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // This can still return null when the provider has no cached fix.
            return lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } else {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

            // The neutral button sets this flag; from then on the method returns null without
            // showing anything.
            if(!prefs.getBoolean("location_never_ask_again", false)) {
                dialogHelper.showConfirmDialog(R.string.ask_location_permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The answer arrives in the activity's onRequestPermissionsResult
                                // under Constants.ACCESS_FINE_LOCATION. This method has already
                                // returned null by then, so a location is only obtained on a later
                                // call.
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.ACCESS_FINE_LOCATION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                                prefs.edit().putBoolean("location_never_ask_again", true).apply();
                                dialog.dismiss();
                                break;
                        }
                    }
                });
            }

            // Returned whether or not the dialog was shown, because the dialog does not block.
            return null;
        }
    }
}
