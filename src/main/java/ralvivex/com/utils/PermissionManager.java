package ralvivex.com.utils;

/**
 * Keeps the permissions found granted as a bit mask. Bits are only ever added.
 */
public class PermissionManager {
    public static final int FLAG_AUDIO_RECORD_ENABLED = 1;
    public static final int FLAG_WRITE_EXTERNAL_STORAGE_ENABLED = 1 << 1;

    private static PermissionManager ourInstance = new PermissionManager();

    private int mFlag;

    public static PermissionManager getInstance() {
        return ourInstance;
    }

    private PermissionManager() {
    }

    public void setFlag(int flag) {
        mFlag |= flag;
    }

    public int getFlag() {
        return mFlag;
    }
}
