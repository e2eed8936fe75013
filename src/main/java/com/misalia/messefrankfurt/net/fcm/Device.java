/*
 * Holds the registration record that identifies this app install for push messaging, and converts
 * it to and from a JSON string. The constructor reads the device identifier, package name and
 * version name from the Context, while the hardware, OS, country and language fields are filled
 * from Build and the default Locale when the object is created. fromJSON rebuilds a record from a
 * saved string by running that constructor first and then overwriting the uuid, identifier and
 * user with the stored values. toJson writes every field back out, leaving out uuid and tags when
 * they are null.
 */
package com.misalia.messefrankfurt.net.fcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device
{

    /**
     * Only set through setUuid or fromJSON; toJson leaves out the "uuid" key while this is null.
     */
    private String uuid;
    private String deviceIdentifier;
    private String token;
    private String user;
    /**
     * The Build values and the default Locale are read once per instance, so a locale change after
     * construction is not reflected until a new Device is built.
     */
    private String vendor = Build.MANUFACTURER;
    private String osVersion = Build.VERSION.RELEASE;
    private String providerType = "GCM";
    private String model = Build.MODEL;
    /**
     * Stays "" when the package lookup in the constructor fails.
     */
    private String appVersion = "";
    private String type = "smartphone";
    private String country = Locale.getDefault().getCountry();
    private String language = Locale.getDefault().getLanguage();
    private String appPackageName;
    /**
     * Null by default, and toJson writes a "tags" array only after setTags has supplied a non-null
     * list.
     */
    private List<String> tags;

    /**
     * The user defaults to the same value as the device identifier, and fromJSON may later replace
     * either one.
     */
    public Device(Context context, String token)
    {
        deviceIdentifier = getDeviceId(context);
        user = deviceIdentifier;
        this.token = token;
        appPackageName = context.getPackageName();
        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(appPackageName, 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when jsonString is null or empty, when it cannot be parsed, or when it has no
     * "token". In the last case getString throws before the constructor runs, so device stays
     * null.
     */
    public static Device fromJSON(Context context, String jsonString)
    {
        JSONObject json = null;
        Device device = null;
        try
        {
            if (!TextUtils.isEmpty(jsonString))
            {
                json = new JSONObject(jsonString);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        if (json != null)
        {
            try
            {
                device = new Device(context, json.getString("token"));
                // optString returns "" for a missing key, so a restored record has uuid "" rather
                // than null, and toJson will then write "uuid":"".
                device.setUuid(json.optString("uuid"));
                // When the stored string lacks these keys, the values fall back to what the
                // constructor just derived for the current device.
                device.setDeviceIdentifier(json.optString("deviceIdentifier", device.deviceIdentifier));
                device.setUser(json.optString("user", device.user));
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
        return device;
    }

    public String getAppPackageName()
    {
        return appPackageName;
    }

    public String getAppVersion()
    {
        return appVersion;
    }

    public String getCountry()
    {
        return country;
    }

    public String getDeviceIdentifier()
    {
        return deviceIdentifier;
    }

    public String getLanguage()
    {
        return language;
    }

    public String getModel()
    {
        return model;
    }

    public String getOsVersion()
    {
        return osVersion;
    }

    public String getProviderType()
    {
        return providerType;
    }

    public String getToken()
    {
        return token;
    }

    public String getType()
    {
        return type;
    }

    public String getUser()
    {
        return user;
    }

    public String getUuid()
    {
        return uuid;
    }

    public String  getVendor()
    {
        return vendor;
    }

    public void setAppPackageName(String appPackageName)
    {
        this.appPackageName = appPackageName;
    }

    public void setAppVersion(String appVersion)
    {
        this.appVersion = appVersion;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public void setDeviceIdentifier(String deviceIdentifier)
    {
        this.deviceIdentifier = deviceIdentifier;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public void setOsVersion(String osVersion)
    {
        this.osVersion = osVersion;
    }

    public void setProviderType(String providerType)
    {
        this.providerType = providerType;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public void setVendor(String vendor)
    {
        this.vendor = vendor;
    }

    /**
     * Keys are written in a fixed order, and uuid and tags are included only when they are
     * non-null. The tags list is read when this is called, so later changes to the list passed to
     * setTags appear in the output. Returns null only if building the JSON throws.
     */
    public String toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            if (uuid != null)
            {
                json.put("uuid", uuid);
            }
            json.put("deviceIdentifier", deviceIdentifier);
            json.put("token", token);
            json.put("user", user);
            json.put("vendor", vendor);
            json.put("model", model);
            json.put("osVersion", osVersion);
            json.put("providerType", providerType);
            json.put("appVersion", appVersion);
            json.put("type", type);
            json.put("country", country);
            json.put("language", language);
            json.put("appPackageName", appPackageName);

            if (tags != null) {
                JSONArray jsonArray = new JSONArray();
                for (String tag : tags) {
                    jsonArray.put(tag);
                }
                json.put("tags", jsonArray);
            }

            return json.toString();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Prefers the platform ANDROID_ID. When that is null or empty, it falls back to the Firebase
     * instance ID, so the result depends on which source answered.
     */
    public static String getDeviceId(Context context) {
        String deviceIdentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceIdentifier)) {
            deviceIdentifier = FirebaseInstanceId.getInstance().getId();
        }
        return deviceIdentifier;
    }

    /**
     * Stores the caller's list reference as given.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

}
