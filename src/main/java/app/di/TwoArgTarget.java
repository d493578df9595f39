/*
 * Holds a Context and a ThreeArgTarget, both fixed at construction and visible within the package.
 */
package app.di;

import android.content.Context;

public class TwoArgTarget {
    final Context context;
    final ThreeArgTarget dependency;

    public TwoArgTarget(Context context, ThreeArgTarget dependency) {
        this.context = context;
        this.dependency = dependency;
    }
}
