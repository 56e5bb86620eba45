/*
 * Lets MainActivityBase hand its MainActivity instance to the generated component for injection.
 */
package com.cybevex.callnotespro;

public interface MainActivityInjector {
    void injectMainActivity(MainActivity mainActivity);
}
