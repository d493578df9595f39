/*
 * Dagger factory that builds a TwoArgTarget from a Context and a ThreeArgTarget, taking one value
 * from each provider on every get call.
 */
package app.di;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class TwoArgFactory implements Factory<TwoArgTarget> {
    private final Provider<Context> contextProvider;
    private final Provider<ThreeArgTarget> dependencyProvider;

    public TwoArgFactory(Provider<Context> contextProvider, Provider<ThreeArgTarget> dependencyProvider) {
        this.contextProvider = contextProvider;
        this.dependencyProvider = dependencyProvider;
    }

    public static TwoArgFactory create(Provider<Context> contextProvider, Provider<ThreeArgTarget> dependencyProvider) {
        return new TwoArgFactory(contextProvider, dependencyProvider);
    }

    /**
     * The dependency is typed Object and cast back to ThreeArgTarget, so a value of any other type
     * fails with ClassCastException here.
     */
    public static TwoArgTarget newInstance(Context context, Object dependency) {
        return new TwoArgTarget(context, (ThreeArgTarget) dependency);
    }

    @Override
    public TwoArgTarget get() {
        return newInstance(this.contextProvider.get(), this.dependencyProvider.get());
    }
}
