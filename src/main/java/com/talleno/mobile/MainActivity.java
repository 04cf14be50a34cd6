/*
 * Lets the user back up a guest app's data into a timestamped folder under this app's external
 * files directory, restore such a folder, share a storage report and choose a system, light or
 * dark theme. Backup runs chooseBackupGuest, then chooseCategories, then backup; restore runs
 * chooseRestoreFolder, then confirmRestore, then restore. guests() rebuilds the guest list on
 * every action from a directory scan plus installed-package metadata, so nothing carries over
 * between actions except what the dialog lambdas capture. Every action writes its outcome or the
 * IOException message into the status line instead of throwing.
 */
package com.talleno.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The app's one screen: backup, restore, info and the theme setting. */
public class MainActivity extends Activity {
    /**
     * attachBaseContext and chooseTheme read this file and the THEME key, so both must keep the
     * same names.
     */
    private static final String PREFERENCES = "settings";
    private static final String THEME = "theme";
    private TextView status;

    /**
     * Runs before onCreate, so the theme has to be read from the raw base context; a uiMode
     * changed here applies to all of the activity's resources.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Both places that read the stored value pass it through normalize, and SYSTEM is the
        // default when nothing has been saved.
        int theme = ThemePreference.normalize(base.getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .getInt(THEME, ThemePreference.SYSTEM));
        // The copy keeps the base context's own Configuration object unchanged.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        // BackupRulesTest shows that only the night bits change: CAR|NIGHT_NO with DARK gives
        // CAR|NIGHT_YES.
        configuration.uiMode = ThemePreference.apply(theme, configuration.uiMode);
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        status.setText(R.string.status_ready);
        findViewById(R.id.backup).setOnClickListener(view -> chooseBackupGuest());
        findViewById(R.id.restore).setOnClickListener(view -> chooseRestoreFolder());
        findViewById(R.id.info).setOnClickListener(view -> showInfo());
        findViewById(R.id.settingsMenu).setOnClickListener(view -> chooseTheme());
    }

    /** Shows the dialog, then fits its width to the screen. */
    private void show(AlertDialog.Builder builder) {
        // The dialog's window exists only after show(), so its layout can only be set afterwards.
        AlertDialog dialog = builder.show();
        float density = getResources().getDisplayMetrics().density;
        // Uses a 16 dp margin and a 560 dp cap; at density 2.0 these are 32 px and 1120 px.
        // BackupRulesTest expects the width to stay at 1 or more even on a zero-sized screen.
        dialog.getWindow().setLayout(DialogBounds.width(getResources().getDisplayMetrics().widthPixels,
                (int) (16 * density), (int) (560 * density)), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void chooseTheme() {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // Indexed by ThemePreference.SYSTEM, LIGHT and DARK.
        String[] themes = {getString(R.string.theme_system), getString(R.string.theme_light),
                getString(R.string.theme_dark)};
        // The saved value marks the checked row, and a tap stores the tapped row index as the
        // theme.
        show(new AlertDialog.Builder(this).setTitle(R.string.theme)
                .setSingleChoiceItems(themes, ThemePreference.normalize(
                        preferences.getInt(THEME, ThemePreference.SYSTEM)), (dialog, which) -> {
                    // apply() updates the in-memory preferences at once, so the recreated activity
                    // reads the new theme even if the disk write is still pending.
                    preferences.edit().putInt(THEME, which).apply();
                    dialog.dismiss();
                    // The theme takes effect only when a context is attached, which is why the
                    // activity has to be recreated.
                    recreate();
                })
                .setNegativeButton(R.string.close_settings, null));
    }

    /** The guests that backup, restore and the storage report work on. */
    private List<GuestDataDiscovery.Guest> guests(StringBuilder log) throws IOException {
        // The scan result is then extended with candidates from package metadata.
        // GuestDataDiscoveryTest shows a candidate is rejected and logged when its path does not
        // name the package or when it overlaps this app's files.
        List<GuestDataDiscovery.Guest> guests = GuestDataDiscovery.discover(getFilesDir(),
                getExternalFilesDir(null), getPackageName(), log);
        // A null dataDir is passed as a null File.
        for (ApplicationInfo info : getPackageManager().getInstalledApplications(0))
            GuestDataDiscovery.addMetadataCandidate(guests, info.packageName,
                    info.dataDir == null ? null : new File(info.dataDir), getFilesDir(), getPackageName(), log);
        return guests;
    }

    /** A guest's external data folder stands beside this app's own, named after the guest. */
    private File externalDirectory(String packageName) {
        // Walks up to the ancestor named after this package and returns its sibling named after
        // the guest; e.g. .../com.talleno.mobile/files gives .../com.example.game. Returns null
        // when there is no external dir or no such ancestor.
        File own = getExternalFilesDir(null);
        while (own != null && !own.getName().equals(getPackageName())) own = own.getParentFile();
        return own == null ? null : new File(own.getParentFile(), packageName);
    }

    private void chooseBackupGuest() {
        List<GuestDataDiscovery.Guest> guests;
        // The discovery log is thrown away here; only shareReport keeps it.
        try { guests = guests(new StringBuilder()); }
        catch (IOException error) { status.setText(error.getMessage()); return; }
        if (guests.isEmpty()) { status.setText("No app data was found to back up."); return; }
        String[] rows = new String[guests.size()];
        for (int index = 0; index < rows.length; index++)
            rows[index] = guests.get(index).packageName + "\n" + guests.get(index).internal;
        // which indexes rows and guests alike because both are filled in the same order.
        show(new AlertDialog.Builder(this).setTitle(R.string.select_app)
                .setItems(rows, (dialog, which) -> chooseCategories(guests.get(which))));
    }

    private void chooseCategories(GuestDataDiscovery.Guest guest) {
        // keys and labels are parallel lists in BackupCategories.INTERNAL order, so
        // INTERNAL_LABELS must have the same order and length.
        Set<String> found = AccessibleData.internal(guest.internal);
        List<String> keys = new ArrayList<>(), labels = new ArrayList<>();
        for (int index = 0; index < BackupCategories.INTERNAL.length; index++)
            if (found.contains(BackupCategories.INTERNAL[index])) {
                keys.add(BackupCategories.INTERNAL[index]);
                labels.add(BackupCategories.INTERNAL_LABELS[index]);
            }
        if (keys.isEmpty()) { status.setText("No readable data was found for " + guest.packageName + "."); return; }
        boolean[] checked = new boolean[keys.size()];
        // Every found category starts checked, and the listener updates this array while the
        // dialog is open.
        Arrays.fill(checked, true);
        show(new AlertDialog.Builder(this).setTitle(R.string.backup_details)
                .setMultiChoiceItems(labels.toArray(new String[0]), checked,
                        (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.backup_button, (dialog, which) -> {
                    // LinkedHashSet keeps the selection in dialog order.
                    Set<String> selection = new LinkedHashSet<>();
                    for (int index = 0; index < checked.length; index++) if (checked[index]) selection.add(keys.get(index));
                    if (selection.isEmpty()) status.setText("Nothing was selected to back up.");
                    else backup(guest, selection);
                }));
    }

    private void backup(GuestDataDiscovery.Guest guest, Set<String> selection) {
        String name = guest.packageName;
        // The archive is <external files>/<package>-<yyyyMMdd-HHmmss>/CloneXBackup; Locale.US
        // keeps the timestamp in ASCII digits.
        File archive = new File(new File(getExternalFilesDir(null), name + "-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date())), "CloneXBackup");
        try {
            // Checks again before copying that each selected category is still readable;
            // BackupRulesTest expects a throw when one has vanished.
            AccessibleData.requireInternal(guest.internal, selection);
            SelectedDataTransfer.copy(guest.internal, WholeBackupLayout.packageDir(archive, "internal", name), selection);
            File external = externalDirectory(name);
            if (AccessibleData.readable(external)) {
                // The screen test shows obb data does not end up inside external/<package>; it is
                // copied on its own below.
                SelectedDataTransfer.copyExternalContents(external, WholeBackupLayout.packageDir(archive, "external", name));
                Set<String> entries = BackupCategories.available(external, false);
                // obb and media each get their own top-level archive folder, and only when
                // present.
                for (String kind : new String[]{"obb", "media"}) if (entries.contains(kind))
                    SelectedDataTransfer.copyContents(new File(external, kind), WholeBackupLayout.packageDir(archive, kind, name));
            }
            status.setText(R.string.ended);
        } catch (IOException error) {
            String message = error.getMessage();
            // cleanupRoot maps the archive back to the timestamped folder (ArchiveRulesTest), so a
            // failed backup removes the whole folder; a cleanup error is added to the message in
            // parentheses.
            try { PathSafety.deleteTemporaryTree(WholeBackupLayout.cleanupRoot(archive)); }
            catch (IOException cleanup) { message += " (" + cleanup.getMessage() + ")"; }
            status.setText(message);
        }
    }

    private void chooseRestoreFolder() {
        // Every subdirectory is offered; confirmRestore decides whether it really is a backup.
        File[] folders = getExternalFilesDir(null).listFiles(File::isDirectory);
        if (folders == null || folders.length == 0) { status.setText("No backups were found."); return; }
        // Timestamped names sort in time order, so several backups of one package are listed
        // oldest first.
        Arrays.sort(folders);
        String[] names = new String[folders.length];
        for (int index = 0; index < names.length; index++) names[index] = folders[index].getName();
        show(new AlertDialog.Builder(this).setTitle(R.string.restore)
                .setItems(names, (dialog, which) -> confirmRestore(folders[which])));
    }

    private void confirmRestore(File selected) {
        try {
            // ArchiveRulesTest shows either layout is accepted but a mix of both is refused, and
            // packageName throws on zero or mixed packages; those messages reach the status line.
            File archive = WholeBackupLayout.archiveRoot(selected);
            String name = WholeBackupLayout.packageName(archive);
            // Only a guest found now under the same package can be the target; the first match
            // opens the confirm dialog.
            for (GuestDataDiscovery.Guest guest : guests(new StringBuilder())) if (guest.packageName.equals(name)) {
                show(new AlertDialog.Builder(this).setTitle(R.string.restore)
                        .setMessage(name + "\n" + guest.internal)
                        .setPositiveButton(R.string.restore_button, (dialog, which) -> restore(archive, guest))
                        .setNegativeButton(android.R.string.cancel, null));
                return;
            }
            status.setText("The app " + name + " was not found.");
        } catch (IOException error) { status.setText(error.getMessage()); }
    }

    /** Checks every part of the archive against its destination before the first copy starts. */
    private void restore(File archive, GuestDataDiscovery.Guest guest) {
        try {
            String name = guest.packageName;
            File internal = WholeBackupLayout.packageDir(archive, "internal", name);
            File external = WholeBackupLayout.packageDir(archive, "external", name);
            File target = externalDirectory(name);
            // Each part pairs an archive source with a destination; the two sidecar folders go
            // back into the same internal and external folders as the main data.
            List<File[]> parts = new ArrayList<>(Arrays.asList(new File[]{internal, guest.internal},
                    new File[]{WholeBackupLayout.sidecar(internal, ".clonex-webview", name), guest.internal},
                    new File[]{external, target},
                    new File[]{WholeBackupLayout.sidecar(external, ".clonex-fallback", name), target}));
            for (String kind : new String[]{"obb", "media"})
                parts.add(new File[]{WholeBackupLayout.packageDir(archive, kind, name), target == null ? null : new File(target, kind)});
            // Drops parts that are not in the archive or have no destination, e.g. every external
            // part when externalDirectory returned null.
            parts.removeIf(part -> part[0] == null || part[1] == null || !part[0].exists());
            // Every check finishes before any copy starts, so a type conflict is reported while
            // the guest's data is still untouched (ArchiveRulesTest).
            for (File[] part : parts) SelectedDataTransfer.checkTree(part[0], part[1]);
            // Parts are copied in list order; an IOException stops the remaining ones, and parts
            // already copied stay in place.
            for (File[] part : parts) SelectedDataTransfer.copyTree(part[0], part[1]);
            status.setText(R.string.ended);
        } catch (IOException error) { status.setText(error.getMessage()); }
    }

    private void showInfo() {
        show(new AlertDialog.Builder(this).setTitle(R.string.info)
                .setMessage(getString(R.string.about_backups) + "\n\n"
                        + getString(R.string.backup_dir, getExternalFilesDir(null)))
                .setPositiveButton(R.string.share_report, (dialog, which) -> shareReport())
                .setNegativeButton(R.string.close_settings, null));
    }

    /** Writes a storage report where StorageReportProvider serves it, then offers it to share. */
    private void shareReport() {
        try {
            // NameNotFoundException for this package is caught below along with IOException.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            StringBuilder report = new StringBuilder("TalleNo ").append(version).append(" process=")
                    .append(StorageEvidence.processName()).append('\n');
            for (File directory : new File[]{getFilesDir(), getExternalFilesDir(null), getCacheDir()})
                StorageEvidence.directory(directory, report);
            // The discovery log is kept here so its HOST_SCAN lines end up in the report.
            StringBuilder log = new StringBuilder();
            List<GuestDataDiscovery.Guest> guests = guests(log);
            report.append(log);
            for (GuestDataDiscovery.Guest guest : guests)
                report.append("GUEST ").append(guest.packageName).append(" path=").append(guest.internal).append('\n');
            List<String> packages = new ArrayList<>();
            for (ApplicationInfo info : getPackageManager().getInstalledApplications(0)) packages.add(info.packageName);
            // EvidenceRulesTest expects the summary to count at most 64 packages and to flag
            // truncation.
            ContainerAccessEvidence.collect(packages, report);
            ProcessBackingEvidence.collect(report);
            File directory = new File(getCacheDir(), "storage-reports");
            SelectedDataTransfer.ensureDirectory(directory);
            // A millisecond suffix gives each report its own file name.
            String name = "SaveForge-" + version + "-storage-" + System.currentTimeMillis() + ".txt";
            // try-with-resources closes the file, so the whole report is on disk before the
            // chooser opens.
            try (OutputStream output = new FileOutputStream(new File(directory, name))) {
                output.write(report.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The URI ends in the file name written above, and the grant flag lets the receiving
            // app read it.
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.talleno.mobile.storage_reports/" + name))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, getString(R.string.share_report)));
            status.setText(R.string.ended);
        } catch (IOException | PackageManager.NameNotFoundException error) { status.setText(error.getMessage()); }
    }
}
