/*
 * Hosts a stack of controllers and forwards lifecycle, memory, configuration, preference,
 * activity-result and hardware-key events to them and to the controllers known to WM. On create it
 * shows a splash layout, sets logging and WebView debugging from the package's debuggable flag,
 * and registers display metrics, URI protocols, templates and a preference listener. It then polls
 * every 20 ms until the content view has a size and window insets have arrived, and only then
 * builds the root MainController. Resume and restart visit the first tier of controllers before
 * the second, while pause and destroy visit the second tier first.
 */
package com.welvavia.feedly;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;

import com.welvavia.feedly.command.Application;
import com.welvavia.feedly.command.WM;
import com.welvavia.feedly.miro.templates_wm;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.utils.Logger;
import com.welvavia.feedly.utils.NotificationCenter;
import com.welvavia.feedly.widget.FeedlyWidgetProvider;

import welvavia.miro.TemplateRegistry;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class Main
    extends Activity
    implements IConstants, OnSharedPreferenceChangeListener {

  /**
   * Created and loaded in onCreate, but init() is called only after the root controller exists, in
   * doCreateMain.
   */
  Streets                         streets;

  /**
   * Stays null until doCreateMain runs; the insets listener tests it to decide whether polling
   * must be restarted.
   */
  MainController                  fMainController;

  /**
   * Retry budget for createMain: starting at 10 it allows 11 attempts 20 ms apart, about 200 ms of
   * waiting; window insets that arrive after that start the polling again.
   */
  int fMagicCount = 10;




  static Controller[] EMPTY_CONTROLLERS = new Controller[]{};

  /**
   * Navigation stack whose top receives back, menu and search. push throws on a duplicate, while
   * safePush ignores one.
   */
  final Stack<Controller>         fControllers                        = new Stack<>();

  final Logger               fLog                                   = Logger
      .getLogger("main.activity");

  /**
   * Set true by the insets listener and never cleared; createMain needs it as well as a nonzero
   * content size.
   */
  boolean fSystemWindowInsetResolved = false;

  /**
   * Starts with every stack member, bottom first, whether visible or not, then appends each WM
   * controller that is both shown and view-visible and not already listed.
   */
  List<Controller> tier1Controllers() {
    List<Controller> onTop = new ArrayList<>(fControllers);
    for (Controller c : WM.allControllers()) {
      if (onTop.contains(c)) continue;
      if (c.isShown() && c.isViewVisible()) onTop.add(c);
    }
    return onTop;
  }

  /**
   * Builds the same visible list only to exclude its members, and returns WM controllers that are
   * off the stack and not both shown and visible. For example, with stack [A] and WM holding A,
   * visible B and hidden C, tier1 is [A, B] and tier2 is [C].
   */
  List<Controller> tier2Controllers() {
    List<Controller> onTop = new ArrayList<>(fControllers);
    List<Controller> hidden = new ArrayList<>();
    for (Controller c : WM.allControllers()) {
      if (onTop.contains(c)) continue;
      if (c.isShown() && c.isViewVisible()) onTop.add(c);
      else hidden.add(c);
    }
    return hidden;
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Every WM controller is stopped here without tiering; a controller that is on the stack but
    // unknown to WM gets no onStop.
    for (Controller controller : WM.allControllers()) {
      controller.onStop();
    }
    Streets.getInstance().onStop();
    FeedlyWidgetProvider.askRefreshWidgets(getApplicationContext(), FeedlyWidgetProvider.SHORT_DELAY);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    for (Controller controller : WM.allControllers()) {
      controller.onLowMemory();
    }
  }

  @Override
  public void onTrimMemory(int trim) {
    super.onTrimMemory(trim);
    // Every trim level is treated alike and mapped to onLowMemory; the trim value is not passed
    // on.
    for (Controller controller : WM.allControllers()) {
      controller.onLowMemory();
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    for (Controller controller : tier1Controllers()) {
      controller.onRestart();
    }
    for (Controller controller : tier2Controllers()) {
      controller.onRestart();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // The intent is only stored; controllers see it in the following onResume through getIntent.
    setIntent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Intent intent = getIntent();
    fLog.i("intent: ", intent);
    for (Controller controller : tier1Controllers()) {
      controller.onResume(intent);
    }
    for (Controller controller : tier2Controllers()) {
      controller.onResume(intent);
    }
    // The flag is added after controllers have handled the intent, so the first delivery lacks it
    // and a later resume with the same Intent object carries it.
    intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
    NotificationCenter.INSTANCE.postNotification(this, "onResume", intent );
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onPause() {
    // One try wraps both loops, so an exception from one controller is logged and every controller
    // after it in the loops is skipped.
    try {
      super.onPause();
      for (Controller controller : tier2Controllers()) {
        controller.onPause();
      }
      for (Controller controller : tier1Controllers()) {
        controller.onPause();
      }
    }
    catch (Exception ex) {
      fLog.e("pause failed", ex);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    try {
      for (Controller controller : tier2Controllers()) {
        controller.onDestroy();
      }
      for (Controller controller : tier1Controllers()) {
        controller.onDestroy();
      }
      if (fOrientationLockObserver != null) {
        getContentResolver().unregisterContentObserver(fOrientationLockObserver);
        fOrientationLockObserver = null;
      }
      fPrefs.unregisterListener(this);
      // WM is torn down only after each tier has received onDestroy.
      WM.destroy();
      FeedlyWidgetProvider.askRefreshWidgets(getApplicationContext(), FeedlyWidgetProvider.SHORT_DELAY);
    }
    catch (Exception ex) {
      fLog.e("destroy failed", ex);
    }
  }

  public void onCreate(Bundle state) {
    super.onCreate(state);

    Window w = getWindow();

    // Window features must be requested before setContentView adds content.
    w.requestFeature(Window.FEATURE_PROGRESS);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    // Stable, fullscreen layout lets content draw under the status bar and still receive the
    // insets; updateAppTheme later replaces these flags when the splash goes.
    w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      getWindow().setNavigationBarColor(getApplicationContext().getColor(R.color.black));
    }
    w.setBackgroundDrawable(null);

    // The splash stays in the content frame until removeSplash removes the view with id
    // splashFrame.
    setContentView(R.layout.splash);

    FeedlyPreferences.setContext(getApplicationContext());
    HackPredicates.setContext(getApplicationContext());

    try {
      PackageManager pm = getPackageManager();
      PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
      FeedlyPreferences.setPackageInfo(packageInfo);

      // One debuggable check enables or disables both loggers; if the package lookup fails, they
      // keep their previous setting.
      boolean debug = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
      com.welvavia.feedly.widget.Logger.sEnabled = debug;
      Logger.sEnabled = debug;

      pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
      // WebView remote debugging is turned on only for debuggable builds on API 19 and later.
      if (Build.VERSION.SDK_INT >= 19) { // Build.VERSION_CODES.KITKAT
        int appInfoFlags = getApplicationInfo().flags;
        if ((appInfoFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
          WebView.setWebContentsDebuggingEnabled(true);
        }
      }
    }
    catch (PackageManager.NameNotFoundException ex) {
      fLog.e(">>> on create failed to initialize debug and logging.", ex);
    }

    streets = new Streets(this);
    streets.load();

    registerDisplayInfo();
    registerWM_Protocols();
    registerTemplatesInRegistry();

    // Assigned before createMain and the insets listener run; onDestroy unregisters through it
    // without a null check.
    fPrefs = FeedlyPreferences.INSTANCE;
    fPrefs.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
    fPrefs.setMain(this);
    fPrefs.registerListener(this);

    top().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override
      public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        // Insets are stored in the order top, left, right, bottom for other code to read.
        FeedlyPreferences.setWindowInsets(
            windowInsets.getSystemWindowInsetTop(),
            windowInsets.getSystemWindowInsetLeft(),
            windowInsets.getSystemWindowInsetRight(),
            windowInsets.getSystemWindowInsetBottom());
        fSystemWindowInsetResolved = true;
        // late insets (e.g. a slow cold start) restart the polling once its budget has run out
        if (fMagicCount < 0 && fMainController == null) {
          fMagicCount = 10;
          createMain();
        }
        return windowInsets;
      }
    });
    // First attempt runs at once; before the first layout the content size is 0, so it normally
    // schedules retries.
    createMain();
  }

  @Override
  protected void onStart() {
    super.onStart();
    Streets.getInstance().onStart();
  }

  /**
   * Height of the content frame, which is 0 until it has been laid out.
   */
  int getDisplayHeight() {
    return top().getHeight();
  }

  int getDisplayWidth() {
    return top().getWidth();
  }

  /**
   * Once doCreateMain has run, nothing is rescheduled and the counter is not reset, so later
   * insets find fMainController set and do nothing.
   */
  private void createMain() {

    if (fMagicCount < 0) return;
    fMagicCount--;

    int width = getDisplayWidth();
    int height = getDisplayHeight();

    // wait until the content view is laid out and the window insets are known
    if (width > 0 && height > 0 && fSystemWindowInsetResolved) {
      doCreateMain(width, height);
    }
    else {
      // fHandler was built on the main thread, so each retry runs on the UI thread.
      fHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          createMain();
        }
      }, 20);
    }
  }

  final private Handler fHandler = new Handler();

  /**
   * The measured content size becomes the root view's minimum size. The controller is built and
   * attached before WM registers it by name and it is shown, and Streets is initialised last.
   */
  @SuppressWarnings("deprecation")
  private void doCreateMain(int width, int height) {
    Intent intent = getIntent();

    fMainController = new MainController();
    fMainController.init("main", this);
    fMainController.buildView();

    fMainController.attachView();
    fMainController.fContentView.setMinimumHeight(height);
    fMainController.fContentView.setMinimumWidth(width);
    WM.setByName(fMainController);
    fMainController.show();

    streets.init();
  }

  public MainController getRootController() {
    return fMainController;
  }

  /**
   * Throws an Error rather than an exception, so a duplicate push is not meant to be caught by
   * callers.
   */
  public void push(Controller child) {
    if (fControllers.contains(child)) throw new Error("Already in the stack !! " + child);
    fControllers.push(child);
  }

  /**
   * A second call finds no splash frame and returns without applying the theme again.
   */
  public void removeSplash() {
    ViewGroup container = top();
    View view = container.findViewById(R.id.splashFrame);
    if (view == null) return;

    Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
    view.setAnimation(anim);
    container.removeView(view);
    updateAppTheme();

  }

  /**
   * Returns quietly when the controller is already on top; when it sits lower in the stack it logs
   * a warning and the stack is unchanged.
   */
  public void safePush(Controller controller) {
    if (peek() == controller) {
      return;
    }
    if (fControllers.contains(controller)) {
      fLog.w("The controller ", controller, " is already in the stack - WILL NOT (and don't) push it again");
      return;
    }
    push(controller);
  }

  /**
   * Pops only when fromController is on top. With stack [main, detail], safePop(main) returns null
   * and leaves both entries.
   */
  public Controller safePop(Controller fromController) {
    if (peek() != fromController) {
      return null;
    }
    return pop();
  }

  /**
   * Returns null on an empty stack instead of throwing EmptyStackException.
   */
  public Controller pop() {
    return fControllers.size() > 0 ? fControllers.pop() : null;
  }

  public Controller peek() {
    return fControllers.size() == 0 ? null : fControllers.peek();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    onConfigChange(newConfig);
  }

  @SuppressWarnings("deprecation")
  private void onConfigChange(final Configuration newConfig) {
    fLog.i("onConfigurationChanged(...)");

    // Both tiers are taken when the change arrives, before the new layout happens.
    final List<Controller> onTop = tier1Controllers();
    final List<Controller> hidden = tier2Controllers();

    final ViewGroup v = top();
    // Waits for the next layout so controllers see the new size, then rotates visible controllers
    // after 150 ms and hidden ones after 2000 ms. Each gets onRotate before
    // onConfigurationChanged.
    v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        ViewGroup v = top();
        fHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            for (Controller c : onTop) {
              c.onRotate();
              c.onConfigurationChanged(newConfig);
            }
          }
        }, 150);
        fHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            for (Controller c : hidden) {
              c.onRotate();
              c.onConfigurationChanged(newConfig);
            }
          }
        }, 2000);
        // The listener removes itself, so only the first layout after each change triggers the
        // delayed calls.
        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

    });
  }

  /**
   * Metrics of the default display are read once at create and shared with Utils and
   * FeedlyPreferences; onConfigChange does not read them again.
   */
  void registerDisplayInfo() {
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    DisplayMetrics dm = new DisplayMetrics();
    display.getMetrics(dm);
    Utils.setDisplayMetrics(dm);
    FeedlyPreferences.setDisplayMetrics(dm);

    fLog.i("metrics=", dm);
    fLog.i("metrics-screen=", Utils.getScreenDiagonalSize(), " inches");
    fLog.i("metrics-kind= ", Utils.getDpiKind(), " [res-*, layout-*]");
  }

  FeedlyPreferences fPrefs;


  /**
   * The content frame holds the splash and, later, the root controller's view.
   */
  public ViewGroup top() {
    return (ViewGroup) findViewById(android.R.id.content);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return false;
  }

  /**
   * Serves as the menu-key hook for the top controller and returns false, so no options menu is
   * shown.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Controller controller = peek();
    if (controller != null) {
      controller.hardwareButtonPressed("menu");
    }
    return false;
  }

  @Override
  public boolean onSearchRequested() {
    Controller controller = peek();
    if (controller != null) {
      controller.hardwareButtonPressed("search");
    }
    return false;
  }

  @Override
  public void onBackPressed() {
    Controller controller = peek();
    // With no controller, or a top named "main" that has not registered back, the system handles
    // it. Otherwise, if the controller returns true the press is consumed; if it returns false,
    // system back runs only when the stack holds at most one entry. For example, with stack [main,
    // detail] and detail returning false, nothing happens.
    if (controller != null && (!controller.getGivenName().equals("main") || controller.isRegisteredHardwareEvent("back"))) {
      if (controller != null && controller.hardwareButtonPressed("back")) {
        return;
      }
      else if (fControllers.size() <= 1) {
        super.onBackPressed();
      }
    }
    else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results go to Streets, then the callback manager, then each WM controller, and last a
    // notification named by the request code, e.g. "2".
    Streets.getInstance().onActivityResult(requestCode, resultCode, data);
    Application.sCallbackManager.onActivityResult(requestCode, resultCode, data);
    for (Controller controller : WM.allControllers()) {
      controller.onActivityResult(requestCode, resultCode, data);
    }
    NotificationCenter.INSTANCE.postNotification(this, String.valueOf(requestCode), resultCode, data);
  }

  private void registerWM_Protocols() {
    WM.registerProtocol(URI.create("miro://*/"), WebController.class);
    WM.registerProtocol(URI.create("http://*/"), WebController.class);
    WM.registerProtocol(URI.create("https://*/"), WebController.class);
    WM.registerProtocol(URI.create("ctrl://main/"), MainController.class);
  }

  private void registerTemplatesInRegistry() {
    templates_wm.register(TemplateRegistry.INSTANCE);
  }

  private ContentObserver fOrientationLockObserver;

  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    // Only keys with the "feedly_" prefix reach controllers, and only those that implement the
    // listener interface.
    if (key.startsWith("feedly_")) {
      fLog.i("preference has changed: ", key);
      for (Controller controller : WM.allControllers()) {
        if (controller instanceof OnSharedPreferenceChangeListener) {
          ((OnSharedPreferenceChangeListener) controller).onSharedPreferenceChanged(prefs, key);
        }
      }
    }
  }


  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Only request code 2 is handled; an empty or denied result shows the error message and other
    // codes are ignored.
    switch (requestCode) {
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Sign.showMessage("Access granted, saving will work now");

        } else {
          Sign.showError("You need to grant access to save images");
        }
        return;
      }

    }
  }

  public void updateAppTheme() {
    // "black" selects the dark theme and any other value the light one.
    if (fPrefs.getTheme().equals("black")) {
      setTheme(R.style.FeedlyThemeDark);
      // Navigation bar colour is set from API 27 on, using black or white from P and dark or light
      // gray on O_MR1; below that the colour is left unchanged.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setNavigationBarColor(getApplicationContext().getColor(R.color.black));
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setNavigationBarColor(getApplicationContext().getColor(R.color.dark_gray));
      } else {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      }
    }else{
      setTheme(R.style.FeedlyThemeLight);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getWindow().setNavigationBarColor(getApplicationContext().getColor(R.color.white));
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getWindow().setNavigationBarColor(getApplicationContext().getColor(R.color.light_gray));
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // On API 26 only the light status bar flag is added, without the light navigation bar flag
        // used from API 27 on.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      } else {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      }
    }
  }
}
