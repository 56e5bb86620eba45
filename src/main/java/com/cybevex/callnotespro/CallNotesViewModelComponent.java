package com.cybevex.callnotespro;

/**
 * Abstract with no members; everything comes from the listed interfaces.
 */
public abstract class CallNotesViewModelComponent implements xc.d_2,
        bd.c_2.b_2,
        dd.a_2
{

}
