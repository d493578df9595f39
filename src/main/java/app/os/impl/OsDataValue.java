/*
 * Immutable value holding an OS release, code name and rooted flag behind EnvironmentData.OsData.
 * The constructor rejects nulls, and equality, hashing and the string form are all built from the
 * same three values.
 */
package app.os.impl;

/** Value class. See {@link EnvironmentData.OsData} for info on the enclosing structure */
final class OsDataValue extends EnvironmentData.OsData {

    private final String osRelease;
    private final String osCodeName;
    private final boolean rooted;

    /**
     * Both strings must be non-null, because equals and hashCode dereference them without checks.
     */
    OsDataValue (String osRelease, String osCodeName, boolean rooted) {
        if (osRelease == null) {
            throw new NullPointerException("Null osRelease");
        }
        this.osRelease = osRelease;
        if (osCodeName == null) {
            throw new NullPointerException("Null osCodeName");
        }
        this.osCodeName = osCodeName;
        this.rooted = rooted;
    }

    @Override public boolean isRooted () {
        return rooted;
    }

    @Override public String getOsCodeName() {
        return osCodeName;
    }

    @Override public String getOsRelease() {
        return osRelease;
    }

    @Override public boolean equals(Object o) {
        boolean equal = true;
        if (o == this) {
            return true;
        } else if (o instanceof EnvironmentData.OsData) {
            EnvironmentData.OsData that = (EnvironmentData.OsData)o;
            // Compares through the OsData getters, so an instance can equal any other OsData
            // implementation holding the same three values.
            equal = osRelease.equals(that.getOsRelease()) && osCodeName.equals(that.getOsCodeName()) && rooted == that.isRooted();
        } else {
            equal = false;
        }
        return equal;
    }

    @Override public int hashCode() {
        int h = 1;
        // Multiplies by 1000003 before XOR-ing in each field, so field order affects the result;
        // 1231 and 1237 match Boolean.hashCode.
        h *= 1000003;
        h ^= osRelease.hashCode();
        h *= 1000003;
        h ^= osCodeName.hashCode();
        h *= 1000003;
        h ^= rooted ? 1231 : 1237;
        return h;
    }

    @Override public String toString() {
        return "OsData{"
            + "osRelease=" + osRelease + ", "
            + "osCodeName=" + osCodeName + ", "
            + "isRooted=" + rooted
            + "}";
    }
}
