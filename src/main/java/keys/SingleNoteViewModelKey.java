package keys;

/**
 * The key under which the component provides SingleNoteViewModel: the view model's class name.
 */
public final class SingleNoteViewModelKey {
  public static String provide() {
    return "com.cybevex.callnotespro.viewmodel.SingleNoteViewModel";
  }
}
