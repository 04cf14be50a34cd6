/*
 * Robolectric tests that drive the real screen: they click buttons, pick dialog rows and press
 * dialog buttons, then check files and the status text. backUpGuest lays out a guest beside the
 * activity's own data and backs it up with Cache unchecked; the restore test builds on it, while
 * the other tests cover refusing a mixed archive, sharing the report and switching the theme.
 */
package com.talleno.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static void write(File file, String text) throws Exception {
        // The mkdirs result is ignored because parents may already exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static AlertDialog tap(MainActivity activity, int button) {
        activity.findViewById(button).performClick();
        // Idling the main looper lets the click's dialog actually show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks the list row that contains the text. */
    private static void pick(AlertDialog dialog, String text) {
        // Matching uses contains, so a row holding both package and path matches on either.
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int index = 0; index < items.length; index++)
            if (items[index].toString().contains(text)) {
                shadowOf(dialog).clickOnItem(index);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError(text + " not offered");
    }

    private static void press(int button) {
        // Acts on whichever dialog was shown last.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private static File guest(MainActivity activity) {
        // The guest's internal folder is a sibling of the activity's own data dir, two levels up
        // from its files dir.
        return new File(activity.getFilesDir().getParentFile().getParentFile(), "com.example.game");
    }

    private static File external(MainActivity activity) {
        // The guest's external folder is a sibling of the own external files folder.
        return new File(activity.getExternalFilesDir(null).getParentFile(), "com.example.game");
    }

    /** Lays out a guest beside the own data, then backs it up through the screen without its cache. */
    private static MainActivity backUpGuest() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File guest = guest(activity);
        write(new File(guest, "files/save.dat"), "level 3");
        write(new File(guest, "shared_prefs/game.xml"), "<map/>");
        write(new File(guest, "cache/tmp.bin"), "cached");
        write(new File(external(activity), "files/ext.txt"), "external");
        write(new File(external(activity), "obb/main.obb"), "obb");
        // The guest row is picked by its internal path.
        pick(tap(activity, R.id.backup), guest.getPath());
        // All categories start checked, so tapping Cache unchecks it.
        pick(ShadowAlertDialog.getLatestAlertDialog(), "Cache");
        // The positive button runs the backup at once, so the status can be checked straight
        // after.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.ended), status(activity));
        return activity;
    }

    @Test
    public void backupCopiesCheckedCategoriesAndExternalData() throws Exception {
        MainActivity activity = backUpGuest();
        File[] backups = activity.getExternalFilesDir(null).listFiles(file -> file.getName().startsWith("com.example.game-"));
        // Exactly one timestamped folder is expected for the guest.
        assertEquals(1, backups.length);
        File archive = new File(backups[0], "CloneXBackup");
        assertEquals("level 3", read(new File(archive, "internal/com.example.game/files/save.dat")));
        assertEquals("<map/>", read(new File(archive, "internal/com.example.game/shared_prefs/game.xml")));
        // The unchecked cache is left out.
        assertFalse(new File(archive, "internal/com.example.game/cache").exists());
        assertEquals("external", read(new File(archive, "external/com.example.game/files/ext.txt")));
        // obb is not inside the external copy but in its own top-level folder.
        assertFalse(new File(archive, "external/com.example.game/obb").exists());
        assertEquals("obb", read(new File(archive, "obb/com.example.game/main.obb")));
    }

    @Test
    public void restoreBringsBackTheBackedUpData() throws Exception {
        MainActivity activity = backUpGuest();
        File guest = guest(activity), external = external(activity);
        // Changing, deleting and editing data after the backup means the restore must both
        // overwrite and recreate files.
        write(new File(guest, "files/save.dat"), "level 9");
        assertTrue(new File(guest, "shared_prefs/game.xml").delete());
        write(new File(external, "files/ext.txt"), "changed");
        assertTrue(new File(external, "obb/main.obb").delete());

        // Only one backup exists, so the prefix picks it.
        pick(tap(activity, R.id.restore), "com.example.game-");
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(activity.getString(R.string.ended), status(activity));
        assertEquals("level 3", read(new File(guest, "files/save.dat")));
        assertEquals("<map/>", read(new File(guest, "shared_prefs/game.xml")));
        assertEquals("external", read(new File(external, "files/ext.txt")));
        assertEquals("obb", read(new File(external, "obb/main.obb")));
    }

    @Test
    public void restoreRefusesAnArchiveOfTwoPackages() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        write(new File(guest(activity), "files/save.dat"), "level 3");
        // A legacy layout with internal directly in the folder, holding two packages.
        File mixed = new File(activity.getExternalFilesDir(null), "mixed/internal");
        write(new File(mixed, "com.example.game/files/save.dat"), "level 1");
        write(new File(mixed, "com.example.other/files/save.dat"), "other");

        // Picking the folder alone runs confirmRestore, which refuses before any confirm dialog
        // appears.
        pick(tap(activity, R.id.restore), "mixed");

        assertEquals("Mixed packages in backup", status(activity));
        // The guest's data stays untouched.
        assertEquals("level 3", read(new File(guest(activity), "files/save.dat")));
    }

    @Test
    public void infoSharesAStorageReportThroughTheProvider() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, R.id.info);
        // The info dialog's positive button shares the report.
        press(DialogInterface.BUTTON_POSITIVE);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        String report;
        // Reading the file back through the content resolver shows the URI really serves the
        // report.
        try (InputStream input = activity.getContentResolver().openInputStream(stream)) {
            report = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(report.startsWith("TalleNo 1.0 process="));
        // These markers come from the discovery log, the container probe and the backing evidence.
        for (String section : new String[]{"HOST_SCAN_REJECTED", "CONTAINER_ACCESS_SUMMARY", "BACKING_EVIDENCE end"})
            assertTrue(section, report.contains(section));
    }

    @Test
    public void choosingDarkRecreatesInNightMode() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();
        // Under the test configuration the activity starts in day mode.
        assertEquals(Configuration.UI_MODE_NIGHT_NO,
                first.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        pick(tap(first, R.id.settingsMenu), first.getString(R.string.theme_dark));
        // recreate() swaps in a new instance, which the controller now returns.
        MainActivity recreated = controller.get();
        assertNotSame(first, recreated);
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                recreated.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }
}
