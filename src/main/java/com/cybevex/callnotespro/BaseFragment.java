package com.cybevex.callnotespro;

/**
 * Declares no members; concrete subclasses supply every method the listed interfaces require.
 */
public abstract class BaseFragment implements xc.b_2,
    dagger.hilt.android.internal.managers.a_2.a_3, dagger.hilt.android.internal.managers.b_2.d_2, dd.a_2 {
}
