/*
 * Runs a service that shows a non-interactive overlay view above other apps. onCreate gets the
 * window manager and inflater, each start calls showOverlay to inflate and attach the view once,
 * and onDestroy detaches it.
 */
package com.cybevex.callnotespro;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class AppService extends Service{
    String logTag = "CallNotes-AppService";
    /**
     * Null until the view is attached; reset to null if attaching fails, so a later start command
     * retries.
     */
    private View overlayView = null;
    WindowManager windowManager;
    LayoutInflater layoutInflater;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(logTag, "Starting service and creating overlay");

        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

    }
    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
        super.onCreate();

        showOverlay();

        // START_STICKY asks the system to recreate the service after it is killed, which shows the
        // overlay again.
        return Service.START_STICKY;
    }
    private void showOverlay(){
        // The overlay is only added once per service instance
        if (overlayView != null) {
            return;
        }
        overlayView = layoutInflater.inflate(R.layout.overlay, null);

        // Flags keep the overlay from taking focus or touches, so input reaches apps beneath, and
        // show it over the lock screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                0, 0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT
        );

        try {
            windowManager.addView(overlayView, params);
        }
        catch (Exception e){
            e.printStackTrace();
            overlayView = null;
        }
    }
    @Override
    public void onDestroy() {
        if (overlayView != null) windowManager.removeView(overlayView);
        super.onDestroy();
    }
    @Override
    public IBinder onBind(Intent intent){
        // Binding is not supported; the service is only started.
        return null;
    }
}
