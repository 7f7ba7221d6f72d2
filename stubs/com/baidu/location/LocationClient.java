package com.baidu.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Baidu location SDK's client, which needs Baidu's cloud and a key. It hands on
 * to the device: each start takes the last GPS or network fix from LocationManager, looks up its
 * address with Geocoder when the options ask for one, and reports it to the listeners on the main
 * thread until stop.
 */
public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    /**
     * The user's agreement to Baidu's privacy terms; the device's own location needs none.
     */
    public static void setAgreePrivacy(boolean agree) {
    }

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    @SuppressLint("MissingPermission")
    public void start() {
        started = true;
        handler.post(() -> {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location fix = null;
            // Only the last fix the device kept is read, which may be old or absent; the Baidu
            // client works out a fresh position instead.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (fix == null) {
                    fix = lm.getLastKnownLocation(provider);
                }
            }
            Address address = null;
            if (fix != null && option.needAddress) {
                try {
                    List<Address> found = new Geocoder(context, Locale.CHINA)
                            .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                    if (found != null && !found.isEmpty()) {
                        address = found.get(0);
                    }
                } catch (IOException e) {
                    // Without the lookup the fix carries no address, as with no network.
                }
            }
            BDLocation location = new BDLocation(address);
            for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                if (started) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }
}
