/*
 * Runs each sync and update-centre test against a small sync server script started as a separate
 * Java process, with a fresh temp directory as its data store. The test reads the base URL the
 * process prints and stops the process afterwards. Sync is driven through the app's dialog, and
 * the outcome is checked by comparing the server's vault.n7vault with the local envelope and
 * reading toasts. Update-centre tests place version.json in the same directory and reach it
 * through the saved sync URL.
 */
package com.ixtebex.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** LAN sync and the update centre against the sync server's stand-in (stubs/SyncServer.java). */
public class SyncTest extends VaultTestBase {
    private Process server;
    private Path data;
    private String baseUrl;

    @Before
    public void startServer() throws Exception {
        data = Files.createTempDirectory("sync-data");
        // Uses the java launcher of the JVM running the tests, so the single-file script runs on
        // the same Java version.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Port 0 lets the script choose its port. Stderr is inherited so the script's errors show
        // in the test output, while stdout is read below.
        server = new ProcessBuilder(java, "stubs/SyncServer.java", "0", data.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Reads stdout until the listening line; a null line means the process ended first, and
        // the test fails with this message.
        do {
            line = out.readLine();
            assertNotNull("the stand-in started", line);
        } while (!line.startsWith("listening on "));
        baseUrl = line.substring("listening on ".length());
    }

    @After
    public void stopServer() {
        // Runs after every test, including the one that has already stopped the server.
        server.destroy();
    }

    /**
     * Depth-first search for the first EditText, so the test can reach the sync dialog's URL field
     * without a view id.
     */
    private static EditText firstEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Opens the sync dialog, replaces its URL, confirms, then settles so the network work and its
     * toast are done before the checks.
     */
    private void syncWithUrl(MainActivity a, String url) throws Exception {
        click(a.getWindow().getDecorView(), R.id.nav_sync);
        firstEditText(dialog().getWindow().getDecorView()).setText(url);
        press(AlertDialog.BUTTON_POSITIVE);
        settle(a);
    }

    private static String localFile(MainActivity a) throws Exception {
        return VaultStore.readRawEnvelope(a);
    }

    /**
     * Builds a one-entry vault encrypted with MASTER, used to plant a remote vault.
     */
    private static String envelope(String title) throws Exception {
        VaultCrypto.VaultPayload p = new VaultCrypto.VaultPayload();
        p.items.add(new VaultEntry(title, "account", "u", "", "pw-123456", ""));
        return VaultCrypto.encryptPayload(p, MASTER, 1000);
    }

    @Test
    public void syncPushesTheLocalVaultWhenTheServerHasNoneOrAnOlderOne() throws Exception {
        // Built before openVault, so the local vault is the newer of the two when this file is
        // planted later.
        String older = envelope("Old remote");
        MainActivity a = openVault();
        syncWithUrl(a, baseUrl + "/");
        // The trailing slash typed into the dialog is dropped before the URL is saved.
        assertEquals(baseUrl, a.getSharedPreferences("n7sd_vault_prefs", Context.MODE_PRIVATE).getString("sync_url", ""));
        assertEquals("✓ تمت مزامنة خزنتك مع البي سي وكل المتصفحات", toast());
        // With no remote file, the push makes the server's file identical to the local envelope.
        assertEquals(localFile(a), Files.readString(data.resolve("vault.n7vault")));

        Files.writeString(data.resolve("vault.n7vault"), older);
        syncWithUrl(a, baseUrl);
        assertEquals(localFile(a), Files.readString(data.resolve("vault.n7vault")));
    }

    @Test
    public void syncPullsANewerRemoteVaultAndListsItsEntries() throws Exception {
        MainActivity a = openVault();
        // A remote envelope written after the local vault is the newer one, so sync pulls it.
        Files.writeString(data.resolve("vault.n7vault"), envelope("From PC"));
        syncWithUrl(a, baseUrl);
        assertEquals("✓ تم جلب أحدث نسخة من البي سي والمتصفحات", toast());
        assertEquals("From PC", VaultCrypto.decryptPayload(localFile(a), MASTER).items.get(0).title);
        // The pulled entries are read with the open session and shown in the list straight away.
        assertEquals("From PC", ((TextView) rows(a).get(0).findViewById(R.id.item_title)).getText().toString());

        // a pull after ten idle minutes stores the newer file but does not reopen the expired session
        idleFor(java.time.Duration.ofMinutes(11));
        Files.writeString(data.resolve("vault.n7vault"), envelope("Newer from PC"));
        syncWithUrl(a, baseUrl);
        assertEquals("Newer from PC", VaultCrypto.decryptPayload(localFile(a), MASTER).items.get(0).title);
        assertFalse(VaultStore.isUnlocked());
    }

    @Test
    public void syncReportsAnUnreachableServer() throws Exception {
        MainActivity a = openVault();
        // Waiting for the process to end makes sure nothing still answers at baseUrl.
        server.destroy();
        server.waitFor();
        syncWithUrl(a, baseUrl);
        // Only the fixed start of the toast is compared, so any text after it is not checked.
        assertTrue(toast().startsWith("تعذّر الاتصال بخادم المزامنة"));
    }

    @Test
    public void updateCentreFallsThroughToTheSyncServerAndOffersTheApk() throws Exception {
        // This version.json makes the dialog report an update and carries a plain-HTTP localApkUrl
        // served by the same server.
        Files.writeString(data.resolve("version.json"),
                "{\"version\":\"1.4.0\",\"build\":5,\"notesAr\":\"إصلاحات\",\"localApkUrl\":\"" + baseUrl + "/vault.apk\"}");
        MainActivity a = openVault();
        // commit writes the sync URL synchronously, so it is in place before the update centre
        // reads it.
        a.getSharedPreferences("n7sd_vault_prefs", Context.MODE_PRIVATE).edit().putString("sync_url", baseUrl).commit();
        click(a.getWindow().getDecorView(), R.id.nav_more);
        // Item 0 of the more menu opens the update centre.
        pickItem(0);
        settle(a);
        AlertDialog d = dialog();
        String msg = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        assertTrue(msg, msg.contains("أحدث إصدار: v1.4.0") && msg.contains("🎉 يوجد تحديث جديد متاح!") && msg.contains("إصلاحات"));
        assertEquals("تحميل وتثبيت التحديث (APK)", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // the plain-HTTP LAN answer does not choose the download: the site's own link is opened
        assertEquals("https://safebox.example/downloads/safebox.apk", i.getDataString());
    }

    @Test
    public void updateCentreShowsItsOwnDialogWhenNoSourceAnswers() throws Exception {
        MainActivity a = openVault();
        // No version.json is written here, so the sync server has no update answer, and the update
        // centre's own failure dialog is shown.
        a.getSharedPreferences("n7sd_vault_prefs", Context.MODE_PRIVATE).edit().putString("sync_url", baseUrl).commit();
        click(a.getWindow().getDecorView(), R.id.nav_more);
        pickItem(0);
        settle(a);
        String msg = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(msg, msg.contains("تعذّر الوصول لخادم التحديثات"));
    }
}
