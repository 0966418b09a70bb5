/*
 * Bundles a MeshSettingsState, six no-argument callbacks, a Modifier and two int values into a
 * two-argument function object. When invoked with a Composer and an Integer, it passes all ten
 * stored values, followed by those two arguments, in a fixed order to a static method on
 * MeshSettingsViewKt. It then returns that method's result unchanged.
 */
package com.garlalin.agent.android.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

// Holds the captured arguments and forwards them to the MeshSettingsView restart lambda.
public final class MeshSettingsViewKt$$ExternalSyntheticLambda6 implements Function2 {
    /**
     * The six callbacks are passed on in declaration order, function0 through function5, so their
     * order must match the target method's parameters.
     */
    public final MeshSettingsState state;
    public final Function0 function0;
    public final Function0 function1;
    public final Function0 function2;
    public final Function0 function3;
    public final Function0 function4;
    public final Function0 function5;
    public final Modifier modifier;
    public final int changed1;
    public final int defaultFlags;

    /**
     * Every field is final and set once here, so each invocation reuses the same values.
     */
    public MeshSettingsViewKt$$ExternalSyntheticLambda6(MeshSettingsState state, Function0 function0,
            Function0 function1, Function0 function2, Function0 function3, Function0 function4, Function0 function5,
            Modifier modifier, int changed1, int defaultFlags) {
        this.state = state;
        this.function0 = function0;
        this.function1 = function1;
        this.function2 = function2;
        this.function3 = function3;
        this.function4 = function4;
        this.function5 = function5;
        this.modifier = modifier;
        this.changed1 = changed1;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        // Both arguments are cast without a check, so anything other than a Composer and an
        // Integer throws ClassCastException.
        return MeshSettingsViewKt.$r8$lambda$5aaxsDkbbFVJkb04JEwdIt_Vjes(state, function0, function1, function2,
                function3, function4, function5, modifier, changed1, defaultFlags, (Composer) p0, (Integer) p1);
    }
}
