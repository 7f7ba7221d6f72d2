/*
 * Collects a snapshot of the device into one shared instance: identifiers from storage and Wi-Fi,
 * build maker, brand and model, an su-binary root check, the API level, the version codes of two
 * installed packages and the last passive location fix. init fills the fields once, and later
 * calls return early. The setters can overwrite any value afterwards, and toJSON writes out
 * whatever the getters then report.
 */
package com.elvator.push;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.permission.util.PermissionUtils;
import app.storage.StorageUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.elvator.common.EffectPlayer;

import java.io.File;

public class DeviceFeature {
	/**
	 * Created eagerly when the class loads, so every caller of getInstance shares these fields.
	 */
	private static DeviceFeature instance = new DeviceFeature();

	private String imei;

	private String mac;

	private String vendor; // 生产商
	private String brand; // 品牌
	private String model;

	private boolean root; // root
	private int api;
	private int versionCode; // com.elvator.cloud 的版本号
	private int elvatorCode; // com.elvator.phoneapp 的版本号

	private double longitude; // 经度
	private double latitude; // 纬度

	/**
	 * Set only after every step of init has run, so an exception thrown earlier leaves it false
	 * and the next init call starts over.
	 */
	private boolean inited = false;

	/**
	 * 获取gps的纬度信息
	 */
	public static double getGPSLatitude(Context context) {
		try {
			// Only coarse permission is checked, and the fix is the passive provider's last known
			// location, so no new fix is requested. Missing permission, no cached fix or any
			// exception all give 0, which a caller cannot tell apart from a real latitude of 0.
			if (PermissionUtils.hasPermission(context,
					android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// 1.获取位置管理器
				LocationManager locationManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);

				// 2.获取上次的位置
				Location location = locationManager
						.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				if (location != null) {
					return location.getLatitude();
				} else {
					return 0;
				}

			}
		} catch (Exception e) {
			return 0;
		}
		return 0;
	}

	/**
	 * 获取gps的经度信息
	 */
	public static double getGPSLongitude(Context context) {
		try {
			// Same path as getGPSLatitude: without coarse permission, without a cached passive fix
			// or on any exception the result is 0.
			if (PermissionUtils.hasPermission(context,
					android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// 1.获取位置管理器
				LocationManager locationManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);

				// 2.获取上次的位置
				Location location = locationManager
						.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				if (location != null) {
					return location.getLongitude();
				} else {
					return 0;
				}
			}

		} catch (Exception e) {
			return 0;
		}
		return 0;
	}

	public static String getIMEI(Context context) {
		return StorageUtils.getDeviceId(context);
	}

	public static DeviceFeature getInstance() {
		return instance;
	}

	public static String getMAC(Context context) {
		WifiManager wifi = ((WifiManager) context
				.getSystemService(Context.WIFI_SERVICE));
		// A missing Wi-Fi service and missing connection info both fall back to the fixed
		// twelve-character string below instead of null.
		WifiInfo wifiInfo = (wifi == null) ? null : wifi.getConnectionInfo();
		if (wifiInfo != null) {
			return wifiInfo.getMacAddress();
		} else {
			return "ffffffffffff";
		}
	}

	public int getApi() {
		return api;
	}

	public String getBrand() {
		return brand;
	}

	public int getElvatorCode() {
		return elvatorCode;
	}

	public String getImei() {
		return imei;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getMac() {
		return mac;
	}

	public String getModel() {
		return model;
	}

	public String getVendor() {
		return vendor;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void init(Context context) {
		if (inited) {
			return;
		}
		imei = getIMEI(context);
		mac = getMAC(context);
		vendor = Build.MANUFACTURER;
		brand = Build.BRAND;
		model = Build.MODEL;
		root = isRooted();
		api = android.os.Build.VERSION.SDK_INT;

		versionCode = EffectPlayer.getVersionCode(context,
				"com.elvator.cloud");
		elvatorCode = EffectPlayer.getVersionCode(context,
				"com.elvator.phoneapp");
		try {
			longitude = getGPSLongitude(context);
			latitude = getGPSLatitude(context);
		} catch (Exception e) {

		}
		inited = true;
	}

	public boolean isRoot() {
		return root;
	}

	public boolean isRooted() {
		String[] paths = { "/sbin/su", "/system/bin/su", "/system/xbin/su",
				"/data/local/xbin/su", "/data/local/bin/su",
				"/system/sd/xbin/su" };
		// Returns at the first path that exists, so a device with only /system/xbin/su is reported
		// rooted after three checks.
		for (String path : paths) {
			if (new File(path).exists())
				return true;
		}
		return false;
	}

	public void setApi(int api) {
		this.api = api;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setElvatorCode(int elvatorCode) {
		this.elvatorCode = elvatorCode;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String toJSON() {
		// fastjson builds the output from the bean getters, including isRoot, so values changed
		// through the setters after init are what get written; PrettyFormat adds line breaks and
		// indentation.
		return JSON.toJSONString(this, SerializerFeature.PrettyFormat);
	}
}
