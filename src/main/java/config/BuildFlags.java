package config;

/**
 * Flags of this build: not an OEM build, not a vCast build, logs on.
 */
public final class BuildFlags {

    public static boolean isOemBuild() {
        return false;
    }

    public static boolean isVCast() {
        return false;
    }

    public static boolean isLogDisabled() {
        return false;
    }

}
