/*
 * Checks that the generated factories build a new object on each get. Each object must be wired
 * with exactly the instances their providers return, and one factory can serve as the provider for
 * another.
 */
package app.di;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;

import app.dependency.Dependency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThreeArgFactoryTest {
    @Test
    public void factoriesBuildNewTargetsFromTheirProviders() {
        Context context = RuntimeEnvironment.getApplication();
        Dependency first = new Dependency();
        Dependency second = new Dependency();
        // Each provider is a lambda that always returns the same prepared instance, so identity
        // checks can trace where each value came from.
        ThreeArgFactory three = ThreeArgFactory.create(() -> context, () -> first, () -> second);
        // The three-argument factory is passed in as the provider of the target's dependency.
        TwoArgFactory two = TwoArgFactory.create(() -> context, three);

        TwoArgTarget target = two.get();
        assertSame(context, target.context);
        assertSame(context, target.dependency.context);
        assertSame(first, target.dependency.first);
        assertSame(second, target.dependency.second);
        // Each get builds a new target, and each three-argument get builds a new dependency.
        assertNotSame(target, two.get());
        assertNotSame(target.dependency, three.get());
    }
}
