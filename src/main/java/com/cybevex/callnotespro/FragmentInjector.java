/*
 * Lets a component inject members into an InAppNotesFragment.
 */
package com.cybevex.callnotespro;

public interface FragmentInjector {
  void inject(InAppNotesFragment inAppNotesFragment);
}
