package com.cybevex.callnotespro;

/**
 * Abstract with no members; everything comes from the listed interfaces.
 */
public abstract class CallNotesAppComponent implements
        CallNotesAppInjector,
        yc.a_2.a_3,
        dagger.hilt.android.internal.managers.b_2.b_3,
        dd.a_2
{

}
