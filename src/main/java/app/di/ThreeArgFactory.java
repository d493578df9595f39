/*
 * Dagger factory that builds a ThreeArgTarget from a Context and two Dependency values. create and
 * the constructor only store the three providers. Each get call pulls one value from each
 * provider, in declaration order, and passes them to newInstance, which calls the constructor.
 */
package app.di;

import android.content.Context;

import app.dependency.Dependency;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class ThreeArgFactory implements Factory<ThreeArgTarget> {
    private final Provider<Context> contextProvider;
    private final Provider<Dependency> firstProvider;
    private final Provider<Dependency> secondProvider;

    public ThreeArgFactory(Provider<Context> contextProvider, Provider<Dependency> firstProvider, Provider<Dependency> secondProvider) {
        this.contextProvider = contextProvider;
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;
    }

    public static ThreeArgFactory create(Provider<Context> contextProvider, Provider<Dependency> firstProvider, Provider<Dependency> secondProvider) {
        return new ThreeArgFactory(contextProvider, firstProvider, secondProvider);
    }

    public static ThreeArgTarget newInstance(Context context, Dependency firstDependency, Dependency secondDependency) {
        return new ThreeArgTarget(context, firstDependency, secondDependency);
    }

    @Override
    public ThreeArgTarget get() {
        // Nothing is cached here, so each call builds a new ThreeArgTarget; whether the inner
        // values are shared depends on the providers.
        return newInstance(this.contextProvider.get(), this.firstProvider.get(), this.secondProvider.get());
    }
}
