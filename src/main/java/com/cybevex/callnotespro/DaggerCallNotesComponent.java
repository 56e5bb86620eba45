package com.cybevex.callnotespro;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.a0_2;
import androidx.lifecycle.e0_2;

import keys.CallLogViewModelKey;
import keys.SingleNoteViewModelKey;
import app.notes.NoteTagRepository;

import com.cybevex.callnotespro.ui.ClientsEditor;
import com.cybevex.callnotespro.ui.ClientsEditorInjector;
import com.cybevex.callnotespro.viewmodel.CallLogViewModel;
import com.cybevex.callnotespro.viewmodel.SingleNoteViewModel;

import java.util.Map;
import java.util.Set;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DaggerCallNotesComponent extends CallNotesAppComponent {
  private final cd.a_2 appModule;

  private final DaggerCallNotesComponent self = this;

  private DaggerCallNotesComponent(cd.a_2 appModuleParam) {
    this.appModule = appModuleParam;
  }

  public static ComponentBuilder builder() {
    return new ComponentBuilder();
  }

  @Override
  public Set<Boolean> getBooleanFlags() {
    return com.google.common.collect.i_2.C();
  }

  @Override
  public ad.b_2 activityRetainedComponentBuilder() {
    return new ActivityRetainedComponentBuilder(self);
  }

  @Override
  public void injectApp(CallNotesApp app) {
  }

  // Builds a view model component; b() creates it with the store owner set through a().
  private static final class ViewModelComponentBuilder implements ad.d_2 {
    private final DaggerCallNotesComponent singletonC;

    private final ActivityRetainedComponentImpl activityRetainedC;

    private a0_2 storeOwner;

    private ViewModelComponentBuilder(DaggerCallNotesComponent singletonC,
        ActivityRetainedComponentImpl activityRetainedC) {
      this.singletonC = singletonC;
      this.activityRetainedC = activityRetainedC;
    }

    @Override
    public ViewModelComponentBuilder a(a0_2 storeOwner) {
      this.storeOwner = ed.b_2.b(storeOwner);
      return this;
    }

    @Override
    public CallNotesViewModelComponent b() {
      ed.b_2.a(storeOwner, a0_2.class);
      return new ViewModelComponentImpl(singletonC, activityRetainedC, storeOwner);
    }
  }

  // Builds a fragment component under the activity component it was created from.
  private static final class FragmentComponentBuilder implements ad.c_2 {
    private final DaggerCallNotesComponent singletonC;

    private final ActivityRetainedComponentImpl activityRetainedC;

    private final ActivityComponentImpl activityC;

    private Fragment fragment;

    private FragmentComponentBuilder(DaggerCallNotesComponent singletonC,
        ActivityRetainedComponentImpl activityRetainedC, ActivityComponentImpl activityC) {
      this.singletonC = singletonC;
      this.activityRetainedC = activityRetainedC;
      this.activityC = activityC;
    }

    @Override
    public FragmentComponentBuilder a(Fragment fragment) {
      this.fragment = ed.b_2.b(fragment);
      return this;
    }

    @Override
    public BaseActivity b() {
      ed.b_2.a(fragment, Fragment.class);
      return new FragmentComponentImpl(singletonC, activityRetainedC, activityC, fragment);
    }
  }

  // The activity passed to c() stays on the builder; the created component does not keep it.
  private static final class ActivityComponentBuilder implements ad.a_2 {
    private final DaggerCallNotesComponent singletonC;

    private final ActivityRetainedComponentImpl activityRetainedC;

    private Activity activity;

    private ActivityComponentBuilder(DaggerCallNotesComponent singletonC,
        ActivityRetainedComponentImpl activityRetainedC) {
      this.singletonC = singletonC;
      this.activityRetainedC = activityRetainedC;
    }

    @Override
    public ActivityComponentBuilder c(Activity activity) {
      this.activity = ed.b_2.b(activity);
      return this;
    }

    @Override
    public SettingsBaseActivity b() {
      ed.b_2.a(activity, Activity.class);
      return new ActivityComponentImpl(singletonC, activityRetainedC, activity);
    }
  }

  private static final class ActivityRetainedComponentBuilder implements ad.b_2 {
    private final DaggerCallNotesComponent singletonC;

    private ActivityRetainedComponentBuilder(DaggerCallNotesComponent singletonC) {
      this.singletonC = singletonC;
    }

    @Override
    public BaseFragment b() {
      return new ActivityRetainedComponentImpl(singletonC);
    }
  }

  // Per-owner component that creates CallLogViewModel and SingleNoteViewModel.
  private static final class ViewModelComponentImpl extends CallNotesViewModelComponent {
    private final DaggerCallNotesComponent singletonC;

    private final ActivityRetainedComponentImpl activityRetainedC;

    private final a0_2 storeOwner;

    private final ViewModelComponentImpl self = this;

    private eg.a_2<CallLogViewModel> callLogViewModelProvider;

    private eg.a_2<SingleNoteViewModel> singleNoteViewModelProvider;

    private ViewModelComponentImpl(DaggerCallNotesComponent singletonC,
        ActivityRetainedComponentImpl activityRetainedC, a0_2 storeOwnerParam) {
      this.singletonC = singletonC;
      this.activityRetainedC = activityRetainedC;
      this.storeOwner = storeOwnerParam;

      initialize(storeOwnerParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final a0_2 storeOwnerParam) {
      // Ids 0 and 1 select the case in ViewModelProvider.get; a new view model needs a new id and
      // a matching case.
      this.callLogViewModelProvider = new ViewModelProvider<>(singletonC, activityRetainedC, self, 0);
      this.singleNoteViewModelProvider = new ViewModelProvider<>(singletonC, activityRetainedC, self, 1);
    }

    /**
     * Builds a new NoteTagRepository on every call, so view models never share one.
     */
    private NoteTagRepository createActivityHelper() {
      return new NoteTagRepository(cd.b_2.a(singletonC.appModule));
    }

    @Override
    public Map<String, eg.a_2<e0_2>> getViewModelProviders(
        ) {
      // Keys are the view models' full class names; renaming or moving a class means updating
      // these strings and viewModelKeys together.
      return com.google.common.collect.h_2.<String, eg.a_2<e0_2>>m("com.cybevex.callnotespro.viewmodel.CallLogViewModel", ((eg.a_2) (callLogViewModelProvider)), "com.cybevex.callnotespro.viewmodel.SingleNoteViewModel", ((eg.a_2) (singleNoteViewModelProvider)));
    }

    private static final class ViewModelProvider<T> implements eg.a_2<T> {
      private final DaggerCallNotesComponent singletonC;

      private final ViewModelComponentImpl viewModelC;

      private final int id;

      ViewModelProvider(DaggerCallNotesComponent singletonC, ActivityRetainedComponentImpl activityRetainedC,
          ViewModelComponentImpl viewModelC, int id) {
        this.singletonC = singletonC;
        this.viewModelC = viewModelC;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // com.cybevex.callnotespro.viewmodel.CallLogViewModel 
          return (T) new CallLogViewModel(cd.b_2.a(singletonC.appModule));

          case 1: // com.cybevex.callnotespro.viewmodel.SingleNoteViewModel 
          // SingleNoteViewModel receives this component's store owner.
          return (T) new SingleNoteViewModel(viewModelC.storeOwner, viewModelC.createActivityHelper(), cd.b_2.a(singletonC.appModule));

          default: throw new AssertionError(id);
        }
      }
    }
  }

  // Fragment-level component: it uses only the activity component and keeps nothing of the
  // fragment it was built with.
  private static final class FragmentComponentImpl extends BaseActivity {
    private final ActivityComponentImpl activityC;

    private FragmentComponentImpl(DaggerCallNotesComponent singletonC,
        ActivityRetainedComponentImpl activityRetainedC, ActivityComponentImpl activityC,
        Fragment fragmentParam) {
      this.activityC = activityC;


    }

    @Override
    public bd.a_2.c_2 getViewModelFactory() {
      return activityC.getViewModelFactory();
    }

    /**
     * Gives the fragment a fresh NoteTagRepository from the activity component.
     */
    private InAppNotesFragment injectInAppNotesFragment(InAppNotesFragment instance) {
      FieldAssigner.bindListener(instance, activityC.createHiltHelper());
      return instance;
    }

    @Override
    public void inject(InAppNotesFragment fragment) {
      injectInAppNotesFragment(fragment);
    }
  }

  private static final class ActivityComponentImpl extends SettingsBaseActivity {
    private final DaggerCallNotesComponent singletonC;

    private final ActivityRetainedComponentImpl activityRetainedC;

    private final ActivityComponentImpl self = this;

    private ActivityComponentImpl(DaggerCallNotesComponent singletonC,
        ActivityRetainedComponentImpl activityRetainedC, Activity activity) {
      this.singletonC = singletonC;
      this.activityRetainedC = activityRetainedC;


    }

    /**
     * Each call builds a new factory with a new view model component builder.
     */
    @Override
    public bd.a_2.c_2 getViewModelFactory() {
      return bd.b_2.a(cd.b_2.a(singletonC.appModule), viewModelKeys(), new ViewModelComponentBuilder(singletonC, activityRetainedC));
    }

    @Override
    public ad.c_2 fragmentComponentBuilder() {
      return new FragmentComponentBuilder(singletonC, activityRetainedC, self);
    }

    private ClientsEditor injectClientsEditor(ClientsEditor instance) {
      ClientsEditorInjector.inject(instance, createHiltHelper());
      return instance;
    }

    private SettingsActivity injectSettingsActivity(SettingsActivity instance) {
      SettingsActivityBinder.injectSettings(instance, createHiltHelper());
      return instance;
    }

    /**
     * MainActivity gets nothing injected here.
     */
    @Override
    public void injectMainActivity(MainActivity arg0) {
    }

    @Override
    public void injectSettings(SettingsActivity arg0) {
      injectSettingsActivity(arg0);
    }

    @Override
    public void injectEditor(ClientsEditor arg0) {
      injectClientsEditor(arg0);
    }

    /**
     * Must list the same view models as getViewModelProviders.
     */
    public Set<String> viewModelKeys() {
      return com.google.common.collect.i_2.F(CallLogViewModelKey.provide(), SingleNoteViewModelKey.provide());
    }

    private NoteTagRepository createHiltHelper() {
      return new NoteTagRepository(cd.b_2.a(singletonC.appModule));
    }

  }

  // Activity-retained component; it sits above the activity components and builds them.
  private static final class ActivityRetainedComponentImpl extends BaseFragment {
    private final DaggerCallNotesComponent singletonC;

    private final ActivityRetainedComponentImpl self = this;

    private eg.a_2 activityRetainedProvider;

    private ActivityRetainedComponentImpl(DaggerCallNotesComponent singletonC) {
      this.singletonC = singletonC;


      initialize();

    }

    @SuppressWarnings("unchecked")
    private void initialize() {
      this.activityRetainedProvider = ed.a_2.a(new SingletonProvider<>(singletonC, self, 0));
    }

    @Override
    public ad.a_2 activityComponentBuilder() {
      return new ActivityComponentBuilder(singletonC, self);
    }

    @Override
    public wc.a_2 getActivityRetainedLifecycle() {
      return (wc.a_2) activityRetainedProvider.get();
    }

    private static final class SingletonProvider<T> implements eg.a_2<T> {
      private final int id;

      SingletonProvider(DaggerCallNotesComponent singletonC,
          ActivityRetainedComponentImpl activityRetainedC, int id) {
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Only id 0 exists; any other id throws AssertionError.
        switch (id) {
          case 0:
          return (T) dagger.hilt.android.internal.managers.c_2.a();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  // Builder for the top component; build() passes on the appModule set through appModule().
  public static final class ComponentBuilder {
    private cd.a_2 appModule;

    private ComponentBuilder() {
    }

    public ComponentBuilder appModule(cd.a_2 appModule) {
      this.appModule = ed.b_2.b(appModule);
      return this;
    }

    public CallNotesAppComponent build() {
      ed.b_2.a(appModule, cd.a_2.class);
      return new DaggerCallNotesComponent(appModule);
    }
  }
}
