/*
 * Sets up a Robolectric device with the speech app installed at version code 42, coarse location
 * granted and a last known passive location. It then checks that DeviceFeature, initialised with
 * that application, puts the model, the speech app's code and the coordinates into its JSON.
 */
package com.elvator.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceFeatureTest {
    @Test
    public void toJsonDescribesTheDevice() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo speechApp = new PackageInfo();
        speechApp.packageName = "com.elvator.phoneapp";
        speechApp.versionCode = 42;
        // The speech app's package registered here is what the expected elvatorCode of 42 rests
        // on.
        shadowOf(app.getPackageManager()).installPackage(speechApp);
        // The permission grant and the passive provider's last location are what the expected
        // latitude and longitude rest on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(31.2);
        here.setLongitude(121.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);

        DeviceFeature.getInstance().init(app);
        JSONObject json = JSON.parseObject(DeviceFeature.getInstance().toJSON());

        assertEquals(Build.MODEL, json.getString("model"));
        assertEquals(42, json.getIntValue("elvatorCode"));
        // com.elvator.cloud is not installed.
        assertEquals(0, json.getIntValue("versionCode"));
        // A delta of 0 means the coordinates must come back exactly as set.
        assertEquals(31.2, json.getDoubleValue("latitude"), 0);
        assertEquals(121.5, json.getDoubleValue("longitude"), 0);
    }
}
