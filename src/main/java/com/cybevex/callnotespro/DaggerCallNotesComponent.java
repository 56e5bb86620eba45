/*
 * Wires the app's dependency graph for Hilt as nested components: the singleton component creates
 * activity-retained components, which create activity components, which in turn create fragment
 * and view-model components, each keeping what it needs from its parents. Most objects are built
 * fresh on request, so every injection gets a new NoteTagRepository made from the application
 * context. Only the activity-retained lifecycle is cached, once per retained component, through
 * DoubleCheck. View models are found by class name through getHiltViewModelMap, whose keys must
 * agree with viewModelKeys, and the whole graph starts from ComponentBuilder, which requires an
 * ApplicationContextModule.
 */
package com.cybevex.callnotespro;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;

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
  // Supplies the Application instance handed to every view model and repository below.
  private final ApplicationContextModule appModule;

  // Handed to child builders so they all share this singleton component.
  private final DaggerCallNotesComponent self = this;

  private DaggerCallNotesComponent(ApplicationContextModule appModuleParam) {
    this.appModule = appModuleParam;
  }

  public static ComponentBuilder builder() {
    return new ComponentBuilder();
  }

  @Override
  public Set<Boolean> getDisableFragmentGetContextFix() {
    return ImmutableSet.of();
  }

  @Override
  public dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder retainedComponentBuilder() {
    // Each call creates a new retained component with its own cached lifecycle.
    return new ActivityRetainedComponentBuilder(self);
  }

  @Override
  public void injectCallNotesApp(CallNotesApp app) {
  }

  // Builds a view model component; build() creates it with the SavedStateHandle set through savedStateHandle().
  private static final class ViewModelComponentBuilder implements dagger.hilt.android.internal.builders.ViewModelComponentBuilder {
    private final DaggerCallNotesComponent singletonC;

    private final ActivityRetainedComponentImpl activityRetainedC;

    private SavedStateHandle savedStateHandle;

    private ViewModelComponentBuilder(DaggerCallNotesComponent singletonC,
        ActivityRetainedComponentImpl activityRetainedC) {
      this.singletonC = singletonC;
      this.activityRetainedC = activityRetainedC;
    }

    @Override
    public ViewModelComponentBuilder savedStateHandle(SavedStateHandle savedStateHandle) {
      // A null argument is rejected at once rather than at build time.
      this.savedStateHandle = Preconditions.checkNotNull(savedStateHandle);
      return this;
    }

    @Override
    public CallNotesViewModelComponent build() {
      // Throws IllegalStateException if savedStateHandle was never set.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      return new ViewModelComponentImpl(singletonC, activityRetainedC, savedStateHandle);
    }
  }

  // Collects the fragment, then builds a fragment component tied to the given activity component.
  private static final class FragmentComponentBuilder implements dagger.hilt.android.internal.builders.FragmentComponentBuilder {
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
    public FragmentComponentBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public CallNotesFragmentComponent build() {
      // Throws IllegalStateException if fragment was never set.
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentComponentImpl(singletonC, activityRetainedC, activityC, fragment);
    }
  }

  // The activity passed to activity() stays on the builder; the created component does not keep it.
  private static final class ActivityComponentBuilder implements dagger.hilt.android.internal.builders.ActivityComponentBuilder {
    private final DaggerCallNotesComponent singletonC;

    private final ActivityRetainedComponentImpl activityRetainedC;

    private Activity activity;

    private ActivityComponentBuilder(DaggerCallNotesComponent singletonC,
        ActivityRetainedComponentImpl activityRetainedC) {
      this.singletonC = singletonC;
      this.activityRetainedC = activityRetainedC;
    }

    @Override
    public ActivityComponentBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public CallNotesActivityComponent build() {
      // Throws IllegalStateException if activity was never set.
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityComponentImpl(singletonC, activityRetainedC, activity);
    }
  }

  private static final class ActivityRetainedComponentBuilder implements dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder {
    private final DaggerCallNotesComponent singletonC;

    private ActivityRetainedComponentBuilder(DaggerCallNotesComponent singletonC) {
      this.singletonC = singletonC;
    }

    @Override
    public CallNotesActivityRetainedComponent build() {
      return new ActivityRetainedComponentImpl(singletonC);
    }
  }

  // Holds one SavedStateHandle and serves the two view models by class name; its providers create
  // a new instance on every get.
  private static final class ViewModelComponentImpl extends CallNotesViewModelComponent {
    private final DaggerCallNotesComponent singletonC;

    private final ActivityRetainedComponentImpl activityRetainedC;

    private final SavedStateHandle savedStateHandle;

    private final ViewModelComponentImpl self = this;

    private Provider<CallLogViewModel> callLogViewModelProvider;

    private Provider<SingleNoteViewModel> singleNoteViewModelProvider;

    private ViewModelComponentImpl(DaggerCallNotesComponent singletonC,
        ActivityRetainedComponentImpl activityRetainedC, SavedStateHandle savedStateHandleParam) {
      this.singletonC = singletonC;
      this.activityRetainedC = activityRetainedC;
      this.savedStateHandle = savedStateHandleParam;

      initialize(savedStateHandleParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam) {
      // The ints 0 and 1 select the branch in ViewModelProvider.get, so they must match its case
      // labels.
      this.callLogViewModelProvider = new ViewModelProvider<>(singletonC, activityRetainedC, self, 0);
      this.singleNoteViewModelProvider = new ViewModelProvider<>(singletonC, activityRetainedC, self, 1);
    }

    /**
     * Each call makes a new repository.
     */
    private NoteTagRepository noteTagRepository() {
      return new NoteTagRepository(ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonC.appModule));
    }

    @Override
    public Map<String, Provider<ViewModel>> getHiltViewModelMap(
        ) {
      // Keys are fully qualified class names; the raw Provider cast lets the typed providers sit
      // in a Provider<ViewModel> map.
      return ImmutableMap.<String, Provider<ViewModel>>of("com.cybevex.callnotespro.viewmodel.CallLogViewModel", ((Provider) (callLogViewModelProvider)), "com.cybevex.callnotespro.viewmodel.SingleNoteViewModel", ((Provider) (singleNoteViewModelProvider)));
    }

    /**
     * Creates one view model per get call, choosing which by id.
     */
    private static final class ViewModelProvider<T> implements Provider<T> {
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
          return (T) new CallLogViewModel(ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonC.appModule));

          case 1: // com.cybevex.callnotespro.viewmodel.SingleNoteViewModel 
          // SingleNoteViewModel receives this component's SavedStateHandle.
          return (T) new SingleNoteViewModel(viewModelC.savedStateHandle, viewModelC.noteTagRepository(), ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonC.appModule));

          // Any id other than 0 or 1 throws AssertionError.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  // Keeps only the activity component; fragment injection and the view-model factory both come
  // from it.
  private static final class FragmentComponentImpl extends CallNotesFragmentComponent {
    private final ActivityComponentImpl activityC;

    private FragmentComponentImpl(DaggerCallNotesComponent singletonC,
        ActivityRetainedComponentImpl activityRetainedC, ActivityComponentImpl activityC,
        Fragment fragmentParam) {
      this.activityC = activityC;


    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Delegates so fragments get the same view-model wiring as their activity.
      return activityC.getHiltInternalFactoryFactory();
    }

    private InAppNotesFragment injectInAppNotesFragment(InAppNotesFragment instance) {
      // Each fragment injection receives its own new repository.
      FieldAssigner.injectRepository(instance, activityC.noteTagRepository());
      return instance;
    }

    @Override
    public void inject(InAppNotesFragment fragment) {
      injectInAppNotesFragment(fragment);
    }
  }

  // Injects the editor and settings activities and builds the view-model factory and fragment
  // components for one activity.
  private static final class ActivityComponentImpl extends CallNotesActivityComponent {
    private final DaggerCallNotesComponent singletonC;

    private final ActivityRetainedComponentImpl activityRetainedC;

    private final ActivityComponentImpl self = this;

    private ActivityComponentImpl(DaggerCallNotesComponent singletonC,
        ActivityRetainedComponentImpl activityRetainedC, Activity activity) {
      this.singletonC = singletonC;
      this.activityRetainedC = activityRetainedC;


    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Builds a new factory on each call, with a new ViewModelComponentBuilder, so each view
      // model component gets its own SavedStateHandle.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonC.appModule), viewModelKeys(), new ViewModelComponentBuilder(singletonC, activityRetainedC));
    }

    @Override
    public dagger.hilt.android.internal.builders.FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentComponentBuilder(singletonC, activityRetainedC, self);
    }

    private ClientsEditor injectClientsEditor(ClientsEditor instance) {
      ClientsEditorInjector.inject(instance, noteTagRepository());
      return instance;
    }

    private SettingsActivity injectSettingsActivity(SettingsActivity instance) {
      SettingsActivityBinder.injectRepository(instance, noteTagRepository());
      return instance;
    }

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
     * Must list the same view models as getHiltViewModelMap.
     */
    public Set<String> viewModelKeys() {
      return ImmutableSet.of(CallLogViewModelKey.provide(), SingleNoteViewModelKey.provide());
    }

    /**
     * Built the same way as in ViewModelComponentImpl, with a new instance per call.
     */
    private NoteTagRepository noteTagRepository() {
      return new NoteTagRepository(ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonC.appModule));
    }

  }

  // Owns the activity-retained lifecycle and creates activity components that share this
  // component.
  private static final class ActivityRetainedComponentImpl extends CallNotesActivityRetainedComponent {
    private final DaggerCallNotesComponent singletonC;

    private final ActivityRetainedComponentImpl self = this;

    private Provider activityRetainedProvider;

    private ActivityRetainedComponentImpl(DaggerCallNotesComponent singletonC) {
      this.singletonC = singletonC;


      initialize();

    }

    @SuppressWarnings("unchecked")
    private void initialize() {
      // DoubleCheck keeps the first lifecycle it creates, so every getActivityRetainedLifecycle
      // call on this component returns the same object.
      this.activityRetainedProvider = DoubleCheck.provider(new LifecycleProvider<>(singletonC, self, 0));
    }

    @Override
    public dagger.hilt.android.internal.builders.ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityComponentBuilder(singletonC, self);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return (ActivityRetainedLifecycle) activityRetainedProvider.get();
    }

    /**
     * Drops the components it receives and keeps only the id that selects what to create.
     */
    private static final class LifecycleProvider<T> implements Provider<T> {
      private final int id;

      LifecycleProvider(DaggerCallNotesComponent singletonC,
          ActivityRetainedComponentImpl activityRetainedC, int id) {
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0:
          return (T) ActivityRetainedComponentManager_Lifecycle_Factory.newInstance();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  // Entry point for building the singleton component; appModule must be set before build.
  public static final class ComponentBuilder {
    private ApplicationContextModule appModule;

    private ComponentBuilder() {
    }

    public ComponentBuilder appModule(ApplicationContextModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public CallNotesAppComponent build() {
      // Throws IllegalStateException unless appModule was set.
      Preconditions.checkBuilderRequirement(appModule, ApplicationContextModule.class);
      return new DaggerCallNotesComponent(appModule);
    }
  }
}
