/*
 * Starts ACRA crash reporting when the application is created. The annotation sets reports to go
 * through a dialog whose text, title, icon and confirmation toast all come from the resources it
 * names.
 */
package com.cylazo.hwr.ims;

import android.app.Application;

import com.cylazo.diopen.script.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(mode = ReportingInteractionMode.DIALOG, resToastText = R.string.crash_toast_text, resDialogText = R.string.crash_dialog_text, resDialogIcon = android.R.drawable.ic_dialog_info, resDialogTitle = R.string.crash_dialog_title, resDialogOkToast = R.string.crash_dialog_ok_toast, mailTo = "support@crashreports.example" )
public class HwrImeApplication extends Application
{
   @Override
   public void onCreate() {
       // Framework setup runs first, so ACRA is initialized on a fully created application.
       super.onCreate();

       // The following line triggers the initialization of ACRA
       ACRA.init(this);
   }
}
