/*
 * Static values shared by all screens. Apart from parsUrl, they start null, and tests assign them
 * directly before opening a screen.
 */
package config;

public class LauncherConfig {

    // Address of the launcher server's pars.json; the start command and the tests point it at the stand-in
    public static String parsUrl = "https://launcher.example/data/Mobile/pars.json";

    public static String cache;
    public static String updateCache;
    public static String updateLauncherUrl;

    public static String launcherVersion;
    public static String cacheVersion;

    public static int cacheUpdateCount;
}
