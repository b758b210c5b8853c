package com.cylazo.hwr.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.ims.KeyboardHost;
import com.cylazo.utils.downloads.DownloadsTest;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.DownloadServer;

/** The language page, with its data from the download server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NullTextToast.class)
public class LanguagePageTest {
    private DownloadServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        KeyboardHost.freshProcess();
        app = RuntimeEnvironment.getApplication();
        // The served archives are written at version 1.0.0.1.
        File archives = Files.createTempDirectory("archives").toFile();
        DownloadsTest.writeArchive(new File(archives, "ko_KR.hdb"), "1.0.0.1");
        DownloadsTest.writeArchive(new File(archives, "sl_SI.hdb"), "1.0.0.1");
        server = new DownloadServer(archives, 443);
    }

    @After
    public void tearDown() {
        server.stop();
    }


    /** Brings the row of the language into view and returns it. */
    private static View row(ListView list, String name) throws InterruptedException {
        // Selects each position in turn and idles the looper 50 ms so the list lays out its
        // children. It then searches the visible rows for the name, using contentEquals because
        // getText returns a CharSequence. If no row matches, it fails with an AssertionError.
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            list.setSelection(position);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                TextView text = (TextView) child.findViewById(R.id.setting_selected_language_textview);
                if (text != null && name.contentEquals(text.getText())) {
                    return child;
                }
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static CheckBox box(View row) {
        return (CheckBox) row.findViewById(R.id.setting_selected_language_checkbox);
    }

    @Test
    public void languagesAreListedDownloadedSelectedAndDeleted() throws Exception {
        ActivityController<LanguageActivity> controller = Robolectric.buildActivity(LanguageActivity.class).setup();
        KeyboardHost.settle();
        ListView list = SettingsScreensTest.find(controller.get().getWindow().getDecorView(), RecyclerView.class);
        assertEquals(2 + 41, list.getAdapter().getCount());
        CheckBox english = box(row(list, "English (US)"));
        // English is the only selected language, so its box is checked and cannot be changed.
        assertTrue(english.isChecked());
        assertFalse(english.isEnabled());
        // Korean is not downloaded yet, so its row has no checkbox.
        assertEquals(View.GONE, box(row(list, "Korean")).getVisibility());

        // Polish is supported but not on the server: its item has no archive, so Download starts nothing.
        View polishOptions = row(list, "Polish").findViewById(R.id.setting_selected_language_option_menu);
        polishOptions.performClick();
        // Clicking Download for Polish leaves its button still in a window, so no download began.
        KeyboardHost.inWindows(R.id.settings_selected_laguage_download_btn).performClick();
        KeyboardHost.settle();
        assertTrue(KeyboardHost.inWindows(R.id.settings_selected_laguage_download_btn) != null);
        polishOptions.performClick();

        View koreanRow = row(list, "Korean");
        koreanRow.findViewById(R.id.setting_selected_language_option_menu).performClick();
        KeyboardHost.inWindows(R.id.settings_selected_laguage_download_btn).performClick();
        // The list scrolls while the download runs, and Korean's row view is reused for another
        // language.
        list.getAdapter().getView(3, koreanRow, list);
        KeyboardHost.settle();
        CheckBox korean = box(row(list, "Korean"));
        // After the download, Korean's box is shown and checked. English becomes changeable now
        // that two languages are selected, and the data sits under files/databases.
        assertEquals(View.VISIBLE, korean.getVisibility());
        assertTrue(korean.isChecked());
        assertTrue(box(row(list, "English (US)")).isEnabled());
        File data = new File(app.getFilesDir(), "databases/ko_KR.hdb");
        assertTrue(data.isFile());

        // Korean is unchecked, and pause then resume lets the page store its lists. Korean leaves
        // the selected list, "0;", but stays in the owned list, "0;101;".
        korean.performClick();
        controller.pause().resume();
        KeyboardHost.settle();
        assertEquals("0;", PreferenceManager.getDefaultSharedPreferences(app).getString("selectedLanguages", ""));
        assertEquals("0;101;", PreferenceManager.getDefaultSharedPreferences(app).getString("myLanguages", ""));

        row(list, "Korean").findViewById(R.id.setting_selected_language_option_menu).performClick();
        // Deleting removes the file and hides Korean's box. After the next pause, 101 is gone from
        // the owned list as well.
        KeyboardHost.inWindows(R.id.settings_selected_laguage_delete_btn).performClick();
        KeyboardHost.settle();
        assertFalse(data.exists());
        assertEquals(View.GONE, box(row(list, "Korean")).getVisibility());
        controller.pause();
        assertEquals("0;", PreferenceManager.getDefaultSharedPreferences(app).getString("myLanguages", ""));

        // Slovenian is downloaded as its own data.
        controller.resume();
        // Slovenian downloads into its own sl_SI file, separate from the others.
        row(list, "Slovenian").findViewById(R.id.setting_selected_language_option_menu).performClick();
        KeyboardHost.inWindows(R.id.settings_selected_laguage_download_btn).performClick();
        KeyboardHost.settle();
        assertTrue(new File(app.getFilesDir(), "databases/sl_SI.hdb").isFile());
    }
}
