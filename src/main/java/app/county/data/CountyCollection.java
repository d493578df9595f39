/*
 * Holds county entries in a mutable list that callers fill directly through getEntries.
 */
package app.county.data;

import java.util.ArrayList;
import java.util.List;

public class CountyCollection {
    private final List<CountyEntry> entries = new ArrayList<>();

    public List<CountyEntry> getEntries() {
        return entries;
    }
}
