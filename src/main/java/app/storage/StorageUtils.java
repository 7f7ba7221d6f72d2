/*
 * Finds root directories of storage volumes by trying sources in order of preference and returning
 * the first one that yields anything. getStoragePaths first asks StorageManager for existing
 * volume paths through reflection on its hidden methods. Failing that, it probes fixed mount
 * points, then strips app-specific external files directories back to their volume root, and as a
 * last resort uses the primary external storage directory. getStorageDirectory takes the first of
 * those paths, and getDeviceId separately reads the telephony device id.
 */
package app.storage;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {
	
    /**
     * Only the path is stored, and getStoragePaths reads nothing else.
     */
    public static class VolumeInfo {
        String path;

        public VolumeInfo(String mountPath, String path, String description) {
            this.path = path;
        }
    }
    
	/**
	 * Any failure returns null instead of throwing, such as a missing telephony service or a
	 * SecurityException when phone-state permission is absent.
	 */
	public static String getDeviceId(Context context) {
		try {
			TelephonyManager tm;
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
		} catch (Exception ex) {
			return null;
		}
	}
        
    /**
     * Each of these that exists on disk is returned, in this array order.
     */
    private static final String[] candidatePaths = { "/mnt/sdcard",
        "/mnt/sdcard/sdcard2", "/mnt/sdcard2", "/mnt/extrasd_bind",
        "/mnt/sdcard/external_sd", "/mnt/extSdCard", "/mnt/extsd",
        "/mnt/usbhost1", "/storage/sdcard1", };
	
	/**
	 * The result is never null or empty, because each branch returns only when it has at least one
	 * path and the final fallback has exactly one.
	 */
	public static String[] getStoragePaths(Context context, boolean removable) {
		List<VolumeInfo> volumes = getMountedVolumes(context, removable);
        if (volumes != null) {
            String[] paths = new String[volumes.size()];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = volumes.get(i).path;
            }
            return paths;
        }
		
        List<String> storages = new ArrayList<String>();
        
        for (String path : candidatePaths) {
            File f = new File(path);
            if (f.exists()) {
                storages.add(path);
            }
        }
        if (storages.size() > 0) {
            String[] paths = new String[storages.size()];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = storages.get(i);
            }
            return paths;
        }
        
        storages.clear();
        // Entries for volumes that are currently unavailable can be null, which is why they are
        // skipped below.
        File[] files = ContextCompat.getExternalFilesDirs(context, null);
        for (File file : files) {
            if (file != null) {
                String filepath = file.getAbsolutePath();
                // filepath是形如/mnt/extsd/Android/data/<包名>/files的路径，我们需要的是/mnt/extsd
                filepath = filepath.replace("Android/data/" + context.getPackageName() + "/files", "");
                storages.add(filepath);
            }
        }
        if (storages.size() > 0) {
            String[] paths = new String[storages.size()];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = storages.get(i);
            }
            return paths;
        }
        
        return new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() };
	}
	
	public static File getStorageDirectory(Context context) {
        // paths is always non-empty, so paths[0] is the most preferred location found.
        String[] paths = getStoragePaths(context, true);
        if (paths != null) {
            return new File(paths[0]);
        }
        return Environment.getExternalStorageDirectory();
	}

    /**
     * Returns null instead of an empty list when nothing usable is found, and getStoragePaths
     * depends on that null to move on to its other sources.
     */
    static List<VolumeInfo> getMountedVolumes(Context context, boolean includeRemovable) {
    	if (context == null) return null;
    	
    	List<VolumeInfo> storages = null;
    	
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) {
        	return null;
        }
        try {
            Method methodVolumePaths = null;
            Method methodVolumeList = null;
            Method methodDescription = null;
            Method methodVolumePath = null;
            // StorageManager的隐藏方法，通过反射调用
            methodVolumePaths = sm.getClass().getMethod("getVolumePaths");
            String[] vols = null;
            if (methodVolumePaths != null) {
                vols = (String[]) methodVolumePaths.invoke(sm);
            }
            methodVolumeList = sm.getClass().getMethod("getVolumeList");
            Object[] vList = null;
            if (methodVolumeList != null) {
                vList = (Object[]) methodVolumeList.invoke(sm);
            }
            if (vList != null && vList.length > 0 && vols != null && vols.length > 0) {
                Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                // The two getters are looked up independently, so one can be missing without
                // stopping the loop. Without getPath, though, no volume has a path and none is
                // added.
                try {
                    methodDescription = volumeClass.getMethod("getDescription");
                } catch (Exception e) {
                }
                try {
                    methodVolumePath = volumeClass.getMethod("getPath");
                } catch (Exception e) {
                }
                // The arrays are paired by index up to the shorter length, so 3 volumes and 2
                // paths give only the first 2.
                int min = Math.min(vList.length, vols.length);
                for (int i = 0; i < min; ++i) {
                    if (storages == null) {
                        storages = new ArrayList<VolumeInfo>();
                    }
                    String description = null;
                    if (methodDescription != null) {
                        description = (String) methodDescription.invoke(vList[i]);
                    }
                    String path = null;
                    if (methodVolumePath != null) {
                        path = (String) methodVolumePath.invoke(vList[i]);
                    }
                   
                    // Only volumes whose getPath directory currently exists are kept.
                    if (path != null && new File(path).exists()) {
                        storages.add(new VolumeInfo(vols[i], path, description));
                    }
                }
            }
        } catch (Exception e) {
            // If an invoke fails partway through, volumes added before the failure are still
            // returned.
            e.printStackTrace();
        }
    	
        if (storages != null && storages.size() > 0) {
        	return storages;
        } else {
        	return null;
        }
    }
}
