package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.ims.HwrInputMethodService;
import com.cylazo.hwr.ims.KeyboardHost;
import com.cylazo.utils.downloads.DownloadsTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.DownloadServer;
import standin.RecognitionServer;

/**
 * Starts the app as its users do, with Robolectric as the Android host: the stand-in servers, the
 * launcher's activity and the screens after it, then the keyboard in another app's editor. Each
 * screen is saved as it is drawn under target/screenshots. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {
    private static final File SHOTS = new File("target/screenshots");
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        SHOTS.mkdirs();
        // mkdirs keeps earlier files, and DownloadServer lists every .hdb here whose base name is
        // a supported language code, so leftovers get served too.
        File archives = new File("target/sample-hdb");
        archives.mkdirs();
        DownloadsTest.writeArchive(new File(archives, "en_US.hdb"), "1.0.0.0");
        DownloadsTest.writeArchive(new File(archives, "ko_KR.hdb"), "1.0.0.1");
        DownloadsTest.writeArchive(new File(archives, "de_DE.hdb"), "1.0.0.1");
        RecognitionServer recognition = new RecognitionServer(6999);
        DownloadServer downloads = new DownloadServer(archives, 443);
        try {
            run();
        } finally {
            downloads.stop();
            recognition.stop();
        }
    }

    private void run() throws Exception {
        // The launcher starts the app's MAIN/LAUNCHER activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) expects at least one launcher activity in the package, or it throws; setClassName
        // makes the intent explicit, which start(Intent) needs.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(app, launchers.get(0).activityInfo.name);
        Activity intro = start(launch);
        save("1-intro", intro, null);

        // 600 ms of main-looper time lets posts delayed within that span run; the intro must have
        // asked for its next activity by then, or follow gets null.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Activity guide = follow(intro);
        save("2-guide-terms", guide, ShadowDialog.getLatestDialog());
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.checkbox_terms).performClick();
        terms.findViewById(R.id.checkbox_policy).performClick();
        terms.findViewById(R.id.terms_of_service_popup_ok_btn).performClick();

        // The user enables and picks the keyboard in the system's settings.
        String service = HwrInputMethodService.class.getName();
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The shadow reports this service as enabled, and the secure setting names it as default
        // in package/class form; refreshItemStates makes the guide read both before the shot.
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(
                new InputMethodInfo(app.getPackageName(), service, "HWR", null)));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, app.getPackageName() + "/" + service);
        ((com.cylazo.hwr.settings.guide.GuideActivity) guide).getGuideLayout().refreshItemStates();
        save("3-guide", guide, null);

        shadowOf(guide).clickMenuItem(R.id.guide_menu_done);
        Activity settings = follow(guide);
        KeyboardHost.settle();
        save("4-settings-notice", settings, ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().findViewById(R.id.notice_popup_ok_btn).performClick();
        save("5-settings", settings, null);

        // The languages header opens the language page, listing the data the download server has.
        ListView headers = ((android.preference.PreferenceActivity) settings).getListView();
        // getChildAt counts visible rows, so it is the row at position 1 only while the list shows
        // its top.
        headers.performItemClick(headers.getChildAt(1), 1, headers.getAdapter().getItemId(1));
        KeyboardHost.settle();
        save("6-languages", settings, null);

        // Another app's editor gets the focus, and the system brings the keyboard up for it.
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT);
        host.acceptTermsAndNotice();
        View hwr = host.inputView.findViewById(R.id.hwr_view);
        KeyboardHost.stroke(hwr, 40, 40, 41, 90, 40, 140);
        KeyboardHost.circle(hwr, 90, 110, 28);
        KeyboardHost.settle();
        saveKeyboard("7-keyboard", host);
        assertEquals("lo", host.editText.getText().toString());
        System.out.println("started: screens and keyboard saved under " + SHOTS.getAbsolutePath());
    }


    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // The intent must be explicit, or getComponent gives null and this throws; the cast is
        // unchecked, so a non-Activity class is not caught here.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() creates, starts, resumes and shows the activity, so its views are laid out
        // before save draws them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the given one asked for, as the system does. */
    private static Activity follow(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second follow for
        // the same request gets null.
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Draws the activity's window and, dimmed behind it, the dialog over it, as the display shows them. */
    private void save(String name, Activity activity, Dialog dialog) throws Exception {
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            // 0x99000000 is black at alpha 0x99 of 0xFF, about 60%, laid over the whole activity
            // before the dialog.
            canvas.drawColor(0x99000000);
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            // Centres the dialog: at w360dp and hdpi the screen is 540 px wide, so a 480 px wide
            // dialog starts at (540 - 480) / 2 = 30; restore undoes the shift.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        write(name, bitmap);
    }

    private void saveKeyboard(String name, KeyboardHost host) throws Exception {
        host.layout();
        View screen = host.activity.getWindow().getDecorView();
        View keyboard = host.service.getWindow().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        // Pins the keyboard to the bottom: for example, on a 960 px tall screen a 300 px keyboard
        // starts at y 660, over the activity.
        canvas.translate(0, screen.getHeight() - keyboard.getHeight());
        keyboard.draw(canvas);
        write(name, bitmap);
    }

    private static void write(String name, Bitmap bitmap) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(SHOTS, name + ".png"))) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
