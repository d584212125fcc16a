/*
 * Stand-in for the Xposed framework API, which no registry serves: reads a package's
 * shared_prefs/<name>.xml from its data dir as the running Android host lays it out, read-only.
 */
package de.robv.android.xposed;

import android.app.ActivityThread;

import com.android.internal.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Unlike the framework's XSharedPreferences, this stub does not implement SharedPreferences and
 * has only these three getters.
 */
public final class XSharedPreferences {
    private final String packageName;
    private final String prefFileName;
    private Map<String, Object> map = new HashMap<>();

    public XSharedPreferences(String packageName, String prefFileName) {
        this.packageName = packageName;
        this.prefFileName = prefFileName;
        reload();
    }

    /** Reads the file again; a missing file means no keys. */
    @SuppressWarnings("unchecked")
    public synchronized void reload() {
        Map<String, Object> read = new HashMap<>();
        try {
            String dataDir = ActivityThread.currentApplication().getPackageManager()
                    .getApplicationInfo(packageName, 0).dataDir;
            File file = new File(dataDir, "shared_prefs/" + prefFileName + ".xml");
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    read = (Map<String, Object>) (Map<String, ?>) XmlUtils.readMapXml(in);
                }
            }
        } catch (Exception e) {
            XposedBridge.log("XSharedPreferences: " + e);
        }
        map = read;
    }

    @SuppressWarnings("unchecked")
    public synchronized Set<String> getStringSet(String key, Set<String> defValues) {
        Set<String> v = (Set<String>) map.get(key);
        return v != null ? v : defValues;
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        Boolean v = (Boolean) map.get(key);
        return v != null ? v : defValue;
    }

    public synchronized long getLong(String key, long defValue) {
        Long v = (Long) map.get(key);
        return v != null ? v : defValue;
    }
}
