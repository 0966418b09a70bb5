/*
 * Fields are assigned once in the constructor and never changed; invoke passes all nine, in field
 * order, followed by its two arguments, and returns whatever the target returns.
 */
package com.garlalin.agent.android.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

// Composable lambda that forwards its captured arguments to MediaMessageViewsKt.
public final class MediaMessageViewsKt$$ExternalSyntheticLambda7 implements Function2 {
    public final boolean f$0;
    public final int f$1;
    public final int f$2;
    public final List f$3;
    public final Function1 f$4;
    public final Function2 f$5;
    public final Modifier f$6;
    public final int f$7;
    public final int f$8;

    /**
     * Stores each argument in the field of matching position, so argument order here fixes the
     * order in which invoke hands them on.
     */
    public MediaMessageViewsKt$$ExternalSyntheticLambda7(boolean flag, int first, int second, List items,
            Function1 callback, Function2 content, Modifier modifier, int changed, int defaults) {
        this.f$0 = flag;
        this.f$1 = first;
        this.f$2 = second;
        this.f$3 = items;
        this.f$4 = callback;
        this.f$5 = content;
        this.f$6 = modifier;
        this.f$7 = changed;
        this.f$8 = defaults;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The casts throw ClassCastException if obj is not a Composer or obj2 not an Integer; a
        // null passes through either cast.
        return MediaMessageViewsKt.$r8$lambda$zYKJlNsufah3OzvUrHkcH_aNks8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, (Composer) obj, (Integer) obj2);
    }
}
