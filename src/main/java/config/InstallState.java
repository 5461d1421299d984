/*
 * Global install mode that DownloadActivity reads in onCreate to pick its download.
 */
package config;

public class InstallState {

    // 0: game install, 1: launcher update, 2: game files update
    public static int state;
}
