package com.cybevex.callnotespro;

/**
 * Abstract base with no members; subclasses implement every listed interface.
 */
public abstract class BaseActivity implements FragmentInjector, xc.c_2, bd.a_2.b_2,
    dd.a_2 {
}
