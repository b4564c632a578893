/*
 * Shows the splash layout while copying the display size, app version, device id and language into
 * static fields on MyApplication, and loads stored settings and cache through BtDataSource. Both
 * steps run on the main thread in onCreate. After 4000 ms a posted task starts MainActivity when
 * go is false, then finishes the splash screen in either case.
 */
package com.melsaza.besttechtracking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;

import java.util.Locale;

public class SplashScreen extends Activity {
    /**
     * Delay in milliseconds before the posted task runs.
     */
    private static int SPLASH_TIME_OUT  = 4000;
    private boolean go = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        
        initGetDeviceInfo();
        initGetSettings();

        // The task is not removed when the activity goes away, so it still runs after the delay
        // even if the user has already left the splash screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!go)
                    goNextPage();

                // Finishing after starting MainActivity takes the splash screen off the back
                // stack, so pressing back in MainActivity does not return here.
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    private void goNextPage(){
        try{
            startActivity(new Intent(this, MainActivity.class));
        }catch(Exception ex){
            Log.e("Unexpected", "SplashScreen goNextPage => " + ex.toString());
        }
    }

    @SuppressLint("DefaultLocale")
    private void initGetDeviceInfo(){
        try{
            Display display             = getWindowManager().getDefaultDisplay();                
            Point size                  = new Point();
            display.getSize(size);
            // Size of the default display in pixels, as reported by getSize.
            MyApplication.screenWidth   = size.x;
            MyApplication.screenHeight  = size.y;
            
            PackageInfo pInfo 			= getPackageManager().getPackageInfo(getPackageName(), 0);
            MyApplication.app_version_code  = pInfo.versionCode;
            MyApplication.app_version_name 	= pInfo.versionName;
            
            // getDeviceId throws SecurityException without phone-state permission. uuid then keeps
            // its value, and lang below is still set.
            TelephonyManager tManager 	= (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            try {
                MyApplication.uuid 			= tManager.getDeviceId();
            } catch (SecurityException ex) {
                Log.e("Unexpected", "initGetDeviceInfo => " + ex.toString());
            }

            // Two-letter language code of the default locale, such as "en".
            MyApplication.lang          = Locale.getDefault().getLanguage();

        }catch(Exception ex){
            Log.e("Unexpected", "initGetDeviceInfo => " + ex.toString());
        }
    }

    private void initGetSettings(){
        try{
            BtDataSource db = new BtDataSource(this);
            // The database is opened before both loads, and the loads run in this order before
            // close.
            db.open();
            db.loadSettingData();
            db.loadCache();
            db.close();
        } catch (OutOfMemoryError e){
            Log.e("Unexpected", "initGetSettings => Out Of Memory Error");
        } catch (Exception ex){
            Log.e("Unexpected", "initGetSettings => " + ex.toString());
        }
    }
}
