package ralvivex.com.utils;

/**
 * Values shared across the app. currentPath and newPath turn the audio server address into
 * another one; while either is unset, addresses stay as they are.
 */
public class SharedData {
    private static SharedData ourInstance = new SharedData();

    public String currentPath;
    public String newPath;

    public static SharedData getInstance() {
        return ourInstance;
    }

    private SharedData() {
    }

    public String replacePath(String url, String currentPath, String newPath) {
        if (currentPath == null || newPath == null)
            return url;
        return url.replace(currentPath, newPath);
    }
}
