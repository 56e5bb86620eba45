package keys;

/**
 * The key under which the component provides CallLogViewModel: the view model's class name.
 */
public final class CallLogViewModelKey {
  public static String provide() {
    return "com.cybevex.callnotespro.viewmodel.CallLogViewModel";
  }
}
