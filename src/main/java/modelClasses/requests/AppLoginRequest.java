/*
 * Carries the login body as a mutable bean whose field names start with capitals, so a serializer
 * that writes field names as they stand emits capitalized keys, and renaming a field changes the
 * key that is sent. Besides the credentials, it carries the device's mobile id, its Android SDK
 * level, a device token and Firebase sender id, the app's package, version and language, and home
 * base, asset and account values. Each field has a plain getter and setter with no checks.
 */
package modelClasses.requests;

/**
 * What the app sends to log a driver in.
 */
public class AppLoginRequest {

    private String HOSUserName;
    /**
     * The password is kept in this object as plain text, exactly as given to setPassword.
     */
    private String Password;
    private String MobileId;
    private int AndroidSDKVersion;
    /**
     * Int fields cannot be null, so a home base or account id that was never set still holds 0 in
     * the body.
     */
    private int HOSHomeBaseId;
    private String DeviceToken;
    private String FirebaseSenderId;
    private int HOSHomeBaseIdAsset;
    private long LastModifiedAssetTimestamp;
    private String PackageName;
    private String AppVersion;
    private String Language;
    private int HOSAccountId;

    public String getHOSUserName() {
        return HOSUserName;
    }

    public void setHOSUserName(String HOSUserName) {
        this.HOSUserName = HOSUserName;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String Password) {
        this.Password = Password;
    }

    public String getMobileId() {
        return MobileId;
    }

    public void setMobileId(String MobileId) {
        this.MobileId = MobileId;
    }

    public int getAndroidSDKVersion() {
        return AndroidSDKVersion;
    }

    public void setAndroidSDKVersion(int AndroidSDKVersion) {
        this.AndroidSDKVersion = AndroidSDKVersion;
    }

    public int getHOSHomeBaseId() {
        return HOSHomeBaseId;
    }

    public void setHOSHomeBaseId(int HOSHomeBaseId) {
        this.HOSHomeBaseId = HOSHomeBaseId;
    }

    public String getDeviceToken() {
        return DeviceToken;
    }

    public void setDeviceToken(String DeviceToken) {
        this.DeviceToken = DeviceToken;
    }

    public String getFirebaseSenderId() {
        return FirebaseSenderId;
    }

    public void setFirebaseSenderId(String FirebaseSenderId) {
        this.FirebaseSenderId = FirebaseSenderId;
    }

    public int getHOSHomeBaseIdAsset() {
        return HOSHomeBaseIdAsset;
    }

    public void setHOSHomeBaseIdAsset(int HOSHomeBaseIdAsset) {
        this.HOSHomeBaseIdAsset = HOSHomeBaseIdAsset;
    }

    public long getLastModifiedAssetTimestamp() {
        return LastModifiedAssetTimestamp;
    }

    public void setLastModifiedAssetTimestamp(long LastModifiedAssetTimestamp) {
        this.LastModifiedAssetTimestamp = LastModifiedAssetTimestamp;
    }

    public String getPackageName() {
        return PackageName;
    }

    public void setPackageName(String PackageName) {
        this.PackageName = PackageName;
    }

    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String AppVersion) {
        this.AppVersion = AppVersion;
    }

    public String getLanguage() {
        return Language;
    }

    public void setLanguage(String Language) {
        this.Language = Language;
    }

    public int getHOSAccountId() {
        return HOSAccountId;
    }

    public void setHOSAccountId(int HOSAccountId) {
        this.HOSAccountId = HOSAccountId;
    }
}
