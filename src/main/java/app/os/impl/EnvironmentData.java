package app.os.impl;

/** The environment an error report describes. */
public final class EnvironmentData {
    /** The operating system the app runs on. */
    public abstract static class OsData {
        public abstract String getOsRelease();

        public abstract String getOsCodeName();

        public abstract boolean isRooted();
    }

    public static OsData create(String release, String codeName, boolean rooted) {
        return new OsDataValue(release, codeName, rooted);
    }
}
