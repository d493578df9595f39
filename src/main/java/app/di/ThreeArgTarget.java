/*
 * Holds a Context and two Dependency instances; the constructor sets each once, and all are
 * readable within the package.
 */
package app.di;

import android.content.Context;

import app.dependency.Dependency;

public class ThreeArgTarget {
    final Context context;
    final Dependency first;
    final Dependency second;

    public ThreeArgTarget(Context context, Dependency first, Dependency second) {
        this.context = context;
        this.first = first;
        this.second = second;
    }
}
