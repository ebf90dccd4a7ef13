/*
 * Exercises MainActivity end to end: the gate's create, unlock, reset and import paths, locking by
 * button and by idle time, the entry dialog for each category, editing, deleting, favourites,
 * filters, reveal and copy, URL opening, the generator, export and the autofill prompts. Each test
 * either launches a fresh activity or starts from openVault(), then acts through typed text,
 * clicks and dialog buttons. It calls settle after any step that saves, unlocks or imports.
 * Results are checked on screen and also by decrypting the stored file, so the view and the file
 * must agree.
 */
package com.ixtebex.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

public class VaultScreenTest extends VaultTestBase {

    /**
     * Reads a TextView's text under root; an id that is not a TextView throws ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Decrypts the file on disk with the given password, apart from the app's session, so it shows
     * what was actually written.
     */
    private static List<VaultEntry> stored(Activity a, String password) throws Exception {
        return VaultCrypto.decryptPayload(VaultStore.readRawEnvelope(a), password).items;
    }

    /**
     * Upserts straight into the store, bypassing the dialog, then clicks the all chip so the list
     * shows the new entry. It returns the entry so tests can compare its id later.
     */
    private static VaultEntry seed(MainActivity a, String title, String cat, String user, String url, String secret, String notes) throws Exception {
        VaultEntry e = new VaultEntry(title, cat, user, url, secret, notes);
        VaultStore.upsertEntry(a, e);
        click(a.getWindow().getDecorView(), R.id.chip_all);
        return e;
    }

    /**
     * Finds a visible row by title. Rows change after actions, so tests call row again instead of
     * reusing an older view.
     */
    private static View row(Activity a, String title) {
        for (View r : rows(a)) if (title.equals(text(r, R.id.item_title))) return r;
        throw new AssertionError("no row titled " + title);
    }

    /**
     * Returns the text of the first item on the primary clip; it throws if nothing was copied.
     */
    private static String clip() {
        ClipboardManager cm = (ClipboardManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void createVaultChecksThePasswordThenOpensAndWritesTheFile() throws Exception {
        MainActivity a = launch();
        View root = a.getWindow().getDecorView();
        // Five characters are refused with the length error, though the strength line already
        // shows a bit figure as the password is typed.
        type(root, R.id.gate_master, "abc12");
        assertTrue(text(root, R.id.gate_strength).contains("bit"));
        click(root, R.id.gate_submit);
        assertEquals(View.VISIBLE, root.findViewById(R.id.gate_error).getVisibility());
        assertEquals("كلمة المرور يجب أن تكون 6 أحرف على الأقل", text(root, R.id.gate_error));

        type(root, R.id.gate_master, MASTER);
        // A confirmation that does not match is refused, and no vault file is written.
        type(root, R.id.gate_confirm, MASTER + "x");
        click(root, R.id.gate_submit);
        assertEquals("كلمتا المرور غير متطابقتين", text(root, R.id.gate_error));
        assertFalse(VaultStore.hasVault(a));

        type(root, R.id.gate_confirm, MASTER);
        click(root, R.id.gate_submit);
        // settle lets vault creation finish before the checks for the vault view, the empty state
        // and the file.
        settle(a);
        assertEquals(View.VISIBLE, root.findViewById(R.id.vault_container).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.gate_container).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_view).getVisibility());
        assertTrue(VaultStore.getVaultFile(a).exists());
        assertTrue(stored(a, MASTER).isEmpty());
    }

    @Test
    public void unlockRefusesAWrongPasswordAndShowsTheEntriesForTheRightOne() throws Exception {
        MainActivity first = openVault();
        seed(first, "GitHub", "account", "me", "github.com", "pw-123456", "");
        // Locking and then relaunching gives unlock mode, with the confirm field hidden.
        VaultStore.lock();

        MainActivity a = launch();
        View root = a.getWindow().getDecorView();
        assertEquals("افتح خزنتك المشفّرة", text(root, R.id.gate_title));
        assertEquals(View.GONE, root.findViewById(R.id.gate_confirm_wrap).getVisibility());
        type(root, R.id.gate_master, "wrong-password");
        click(root, R.id.gate_submit);
        settle(a);
        // A wrong password leaves the session locked and shows the error text shared by a wrong
        // password and a damaged file.
        assertEquals("كلمة المرور الرئيسية غير صحيحة أو الملف تالف", text(root, R.id.gate_error));
        assertFalse(VaultStore.isUnlocked());

        type(root, R.id.gate_master, MASTER);
        click(root, R.id.gate_submit);
        settle(a);
        assertEquals(View.VISIBLE, root.findViewById(R.id.vault_container).getVisibility());
        assertEquals(1, rows(a).size());
        assertEquals("GitHub", text(rows(a).get(0), R.id.item_title));
    }

    @Test
    public void resetDeletesTheVaultAndReturnsToCreateMode() throws Exception {
        openVault();
        VaultStore.lock();
        MainActivity a = launch();
        View root = a.getWindow().getDecorView();
        // Reset asks first; the positive button deletes the file and switches this same activity
        // back to create mode.
        click(root, R.id.gate_reset);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(VaultStore.getVaultFile(a).exists());
        assertEquals("أنشئ خزنتك المشفّرة", text(root, R.id.gate_title));
        assertEquals(View.VISIBLE, root.findViewById(R.id.gate_confirm_wrap).getVisibility());
    }

    @Test
    public void lockButtonAndIdleTimeoutBothReturnToTheGate() throws Exception {
        // The controller is kept so the activity can be paused and resumed after the idle time.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        View root = a.getWindow().getDecorView();
        type(root, R.id.gate_master, MASTER);
        type(root, R.id.gate_confirm, MASTER);
        click(root, R.id.gate_submit);
        settle(a);
        click(root, R.id.btn_lock);
        assertFalse(VaultStore.isUnlocked());
        assertEquals(View.VISIBLE, root.findViewById(R.id.gate_container).getVisibility());
        // Locking also clears the master password field.
        assertEquals("", text(root, R.id.gate_master));

        type(root, R.id.gate_master, MASTER);
        click(root, R.id.gate_submit);
        settle(a);
        assertTrue(VaultStore.isUnlocked());
        // Nine idle minutes keep the session open; eleven more then end it.
        idleFor(Duration.ofMinutes(9));
        assertTrue(VaultStore.isUnlocked());
        idleFor(Duration.ofMinutes(11));
        // Pausing and resuming makes the activity show the gate for the expired session.
        c.pause().resume();
        assertEquals(View.VISIBLE, root.findViewById(R.id.gate_container).getVisibility());
        assertFalse(VaultStore.isUnlocked());
    }

    @Test
    public void eachKindOfEntryIsSavedFromItsOwnForm() throws Exception {
        MainActivity a = openVault();
        View root = a.getWindow().getDecorView();

        click(root, R.id.fab_add);
        View d = dialog().findViewById(R.id.d_title).getRootView();
        type(d, R.id.d_title, "Mail");
        type(d, R.id.d_user, "me@mail.test");
        type(d, R.id.d_url, "mail.test");
        // The generate button fills a 20-character secret and shows the top strength rating.
        click(d, R.id.d_gen_btn);
        assertEquals(20, text(d, R.id.d_secret).length());
        assertEquals(View.VISIBLE, d.findViewById(R.id.d_pw_strength).getVisibility());
        assertTrue(text(d, R.id.d_pw_strength).startsWith("✓ كلمة مرور قوية جداً"));
        ((CheckBox) d.findViewById(R.id.d_favorite)).setChecked(true);
        String generated = text(d, R.id.d_secret);
        press(AlertDialog.BUTTON_POSITIVE);
        settle(a);

        click(root, R.id.fab_add);
        d = dialog().findViewById(R.id.d_title).getRootView();
        // Network type shows a hint line that starts with an icon; the three-character secret
        // typed next is rated weak.
        click(d, R.id.d_type_network);
        assertTrue(text(d, R.id.d_ctx_hint).startsWith("📡"));
        type(d, R.id.d_title, "Router");
        type(d, R.id.d_url, "192.168.1.1");
        type(d, R.id.d_secret, "abc");
        assertTrue(text(d, R.id.d_pw_strength).startsWith("⚠ كلمة مرور ضعيفة"));
        press(AlertDialog.BUTTON_POSITIVE);
        settle(a);

        click(root, R.id.fab_add);
        d = dialog().findViewById(R.id.d_title).getRootView();
        // Note type hides the user and single-line secret fields and shows a multiline secret with
        // a live count: "hello note" gives 10.
        click(d, R.id.d_type_note);
        assertEquals(View.GONE, d.findViewById(R.id.d_user_wrap).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.d_secret_single_wrap).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.d_secret_multi_wrap).getVisibility());
        type(d, R.id.d_title, "Secret");
        type(d, R.id.d_secret_multiline, "hello note");
        assertEquals("10 حرف", text(d, R.id.d_char_count));
        press(AlertDialog.BUTTON_POSITIVE);
        settle(a);

        click(root, R.id.fab_add);
        d = dialog().findViewById(R.id.d_title).getRootView();
        // Recovery type keeps the notes field and hides the url; its codes go in the multiline
        // secret, newline included.
        click(d, R.id.d_type_recovery);
        assertEquals(View.VISIBLE, d.findViewById(R.id.d_notes_wrap).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.d_url_wrap).getVisibility());
        type(d, R.id.d_title, "Codes");
        type(d, R.id.d_secret_multiline, "AAAA-1111\nBBBB-2222");
        type(d, R.id.d_notes, "printed copy");
        press(AlertDialog.BUTTON_POSITIVE);
        settle(a);

        assertEquals("✓ تم التشفير والحفظ", toast());
        List<VaultEntry> saved = stored(a, MASTER);
        assertEquals(4, saved.size());
        // The file stores the newest entry first, the reverse of the order they were created, but
        // on screen the favourite Mail leads.
        VaultEntry codes = saved.get(0), note = saved.get(1), router = saved.get(2), mail = saved.get(3);
        assertEquals("recovery", codes.category);
        assertEquals("AAAA-1111\nBBBB-2222", codes.secret);
        assertEquals("printed copy", codes.notes);
        assertEquals("note", note.category);
        assertEquals("hello note", note.secret);
        assertEquals("network", router.category);
        assertEquals("192.168.1.1", router.url);
        assertEquals("account", mail.category);
        assertEquals(generated, mail.secret);
        assertTrue(mail.favorite);
        assertEquals(4, rows(a).size());
        assertEquals("Mail", text(rows(a).get(0), R.id.item_title));
    }

    @Test
    public void anEmptyTitleIsRefused() throws Exception {
        MainActivity a = openVault();
        click(a.getWindow().getDecorView(), R.id.fab_add);
        View d = dialog().findViewById(R.id.d_title).getRootView();
        // A title of only spaces counts as empty.
        type(d, R.id.d_title, "   ");
        type(d, R.id.d_secret, "something");
        press(AlertDialog.BUTTON_POSITIVE);
        settle(a);
        assertEquals("العنوان مطلوب", toast());
        assertTrue(stored(a, MASTER).isEmpty());
        // the dialog stays open with what was typed, so adding the title saves it
        assertTrue(dialog().isShowing());
        // d still points at the open dialog, so the secret typed earlier is still there.
        assertEquals("something", text(d, R.id.d_secret));
        type(d, R.id.d_title, "Later");
        press(AlertDialog.BUTTON_POSITIVE);
        settle(a);
        assertFalse(dialog().isShowing());
        assertEquals("something", stored(a, MASTER).get(0).secret);
    }

    @Test
    public void editFillsTheDialogAndUpdatesTheEntryInPlace() throws Exception {
        MainActivity a = openVault();
        VaultEntry e = seed(a, "Bank", "account", "owner", "bank.test", "pw-old-1", "pin card");
        click(row(a, "Bank"), R.id.item_edit_btn);
        View d = dialog().findViewById(R.id.d_title).getRootView();
        assertEquals("Bank", text(d, R.id.d_title));
        assertEquals("owner", text(d, R.id.d_user));
        assertEquals("pw-old-1", text(d, R.id.d_secret));
        assertEquals("pin card", text(d, R.id.d_notes));
        type(d, R.id.d_title, "My Bank");
        press(AlertDialog.BUTTON_POSITIVE);
        settle(a);
        List<VaultEntry> saved = stored(a, MASTER);
        assertEquals(1, saved.size());
        // Editing keeps the entry's id and replaces it, so there is still exactly one item.
        assertEquals(e.id, saved.get(0).id);
        assertEquals("My Bank", saved.get(0).title);
        assertEquals("My Bank", text(rows(a).get(0), R.id.item_title));
    }

    @Test
    public void deleteAsksThenRemovesTheEntry() throws Exception {
        MainActivity a = openVault();
        seed(a, "Old", "account", "u", "", "pw-123456", "");
        // Delete asks first; only the positive button removes the entry.
        click(row(a, "Old"), R.id.item_delete_btn);
        press(AlertDialog.BUTTON_POSITIVE);
        settle(a);
        assertEquals("تم الحذف", toast());
        assertTrue(stored(a, MASTER).isEmpty());
        assertEquals(0, rows(a).size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void favouriteStarsSortsFirstAndFillsTheFavouritesChip() throws Exception {
        MainActivity a = openVault();
        seed(a, "First", "account", "u", "", "pw-1", "");
        seed(a, "Second", "account", "u", "", "pw-2", "");
        // Without favourites, the newest entry is listed first.
        assertEquals("Second", text(rows(a).get(0), R.id.item_title));
        assertEquals("☆", text(row(a, "First"), R.id.item_fav_btn));
        // Starring moves the entry to the top and stores the flag in the file.
        click(row(a, "First"), R.id.item_fav_btn);
        settle(a);
        assertEquals("★ أُضيف للمفضلة", toast());
        assertEquals("First", text(rows(a).get(0), R.id.item_title));
        assertEquals("★", text(rows(a).get(0), R.id.item_fav_btn));
        assertTrue(stored(a, MASTER).stream().anyMatch(e -> e.title.equals("First") && e.favorite));
        click(a.getWindow().getDecorView(), R.id.chip_favorites);
        // The favourites chip shows only starred entries.
        assertEquals(1, rows(a).size());
    }

    @Test
    public void browseFiltersByChipAndSearchAndShowsHealthAndBadges() throws Exception {
        MainActivity a = openVault();
        View root = a.getWindow().getDecorView();
        seed(a, "Weak", "account", "u", "", "abc", "");
        seed(a, "Copy one", "account", "u", "", "Str0ng&Unique#Passw0rd!", "");
        seed(a, "Copy two", "network", "admin", "10.0.0.1", "Str0ng&Unique#Passw0rd!", "");
        seed(a, "Strong", "account", "u", "", "Zq8#kLm2$Vw9!pXr4&Ty", "");
        seed(a, "Diary", "note", "", "", "meet at noon", "");

        // The 25% fits one strong, unique password among the four entries that have one rated. The
        // count of 5 also includes the note.
        assertEquals("صحة الأمان 25% · 5 عنصر · v1.3.0", text(root, R.id.header_subtitle));
        assertEquals("• ضعيفة", text(row(a, "Weak"), R.id.item_strength_badge));
        // Both copies share one password, so they are badged as duplicates instead of by strength.
        assertEquals("• مكررة", text(row(a, "Copy one"), R.id.item_strength_badge));
        assertEquals("• قوية", text(row(a, "Strong"), R.id.item_strength_badge));
        assertEquals(View.GONE, row(a, "Diary").findViewById(R.id.item_strength_badge).getVisibility());

        click(root, R.id.chip_network);
        assertEquals(1, rows(a).size());
        assertEquals("Copy two", text(rows(a).get(0), R.id.item_title));
        click(root, R.id.chip_note);
        assertEquals("Diary", text(rows(a).get(0), R.id.item_title));

        click(root, R.id.chip_all);
        // Search also looks in the note's secret text, since "noon" appears only there.
        type(root, R.id.search_input, "noon");
        assertEquals(1, rows(a).size());
        assertEquals("Diary", text(rows(a).get(0), R.id.item_title));
        type(root, R.id.search_input, "nothing-like-this");
        // A search with no match empties the list and shows the empty view.
        assertEquals(0, rows(a).size());
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void revealHidesAndCopiesEachSecretKind() throws Exception {
        MainActivity a = openVault();
        seed(a, "Site", "account", "alice", "", "pw-secret-1", "");
        seed(a, "Letter", "note", "", "", "the hidden text", "");
        seed(a, "Codes", "recovery", "", "", "AAAA-1111", "kept in safe");

        View site = row(a, "Site");
        // An account secret shows a fixed 12-dot mask, here for an 11-character secret.
        assertEquals("••••••••••••", text(site, R.id.item_secret_val));
        click(site, R.id.item_reveal_btn);
        // The row is looked up again after reveal, because the list changes after each action.
        assertEquals("pw-secret-1", text(row(a, "Site"), R.id.item_secret_val));
        assertEquals("إخفاء", text(row(a, "Site"), R.id.item_reveal_btn));
        click(row(a, "Site"), R.id.item_reveal_btn);
        assertEquals("••••••••••••", text(row(a, "Site"), R.id.item_secret_val));
        click(row(a, "Site"), R.id.item_copy_secret);
        assertEquals("pw-secret-1", clip());
        click(row(a, "Site"), R.id.item_copy_user);
        assertEquals("alice", clip());
        assertEquals("✓ تم نسخ اسم المستخدم", toast());

        // Note and recovery secrets use a block that starts masked, with a lock icon in front.
        assertTrue(text(row(a, "Letter"), R.id.item_block_val).startsWith("🔒"));
        click(row(a, "Letter"), R.id.item_block_reveal);
        assertEquals("the hidden text", text(row(a, "Letter"), R.id.item_block_val));
        click(row(a, "Letter"), R.id.item_block_copy);
        assertEquals("the hidden text", clip());

        View codes = row(a, "Codes");
        assertEquals("kept in safe", text(codes, R.id.item_notes));
        // Recovery entries show their notes and hide the single-line secret row.
        assertEquals(View.GONE, codes.findViewById(R.id.item_secret_row).getVisibility());
        click(codes, R.id.item_block_reveal);
        assertEquals("AAAA-1111", text(row(a, "Codes"), R.id.item_block_val));
        click(row(a, "Codes"), R.id.item_block_copy);
        assertEquals("AAAA-1111", clip());
    }

    @Test
    public void entryUrlOpensWithTheRightScheme() throws Exception {
        MainActivity a = openVault();
        // A bare IP opens over http, while a host with a path gets https.
        seed(a, "Router", "network", "admin", "192.168.1.1", "pw-123456", "");
        seed(a, "Shop", "account", "me", "shop.test/login", "pw-123456", "");
        ShadowActivity sa = shadowOf(a);
        click(row(a, "Router"), R.id.item_url);
        Intent i = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://192.168.1.1", i.getDataString());
        click(row(a, "Shop"), R.id.item_url);
        assertEquals("https://shop.test/login", sa.getNextStartedActivity().getDataString());
    }

    @Test
    public void generatorFollowsLengthAndCharacterSetsAndCopies() throws Exception {
        MainActivity a = openVault();
        click(a.getWindow().getDecorView(), R.id.nav_generator);
        View d = dialog().findViewById(R.id.g_output).getRootView();
        // The generator starts at 20 characters.
        assertEquals(20, text(d, R.id.g_output).length());
        ((SeekBar) d.findViewById(R.id.g_seek)).setProgress(36);
        // Progress 36 gives 48 characters and progress 0 gives 12, so length is progress plus 12.
        assertEquals(48, text(d, R.id.g_output).length());
        assertTrue(text(d, R.id.g_len_label).startsWith("الطول: 48 حرف"));
        ((SeekBar) d.findViewById(R.id.g_seek)).setProgress(0);
        assertEquals(12, text(d, R.id.g_output).length());
        click(d, R.id.g_upper);
        click(d, R.id.g_symbols);
        click(d, R.id.g_lower);
        // With upper, symbols and lower off, only digits remain, drawn here from 2 to 9.
        assertTrue(text(d, R.id.g_output).matches("[2-9]{12}"));
        click(d, R.id.g_roll);
        String pw = text(d, R.id.g_output);
        // Copy puts the current output, after the reroll, on the clipboard.
        click(d, R.id.g_copy);
        assertEquals(pw, clip());
    }

    @Test
    public void moreMenuOpensTheSite() throws Exception {
        MainActivity a = openVault();
        click(a.getWindow().getDecorView(), R.id.nav_more);
        // Item 1 of the more menu starts a VIEW intent for the site's address.
        pickItem(1);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://safebox.example", i.getDataString());
    }

    @Test
    public void exportWritesTheEnvelopeToTheChosenDocument() throws Exception {
        MainActivity a = openVault();
        seed(a, "Kept", "account", "u", "", "pw-123456", "");
        click(a.getWindow().getDecorView(), R.id.nav_more);
        // Item 2 asks to create a document, with the backup file name suggested.
        pickItem(2);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.intent.getAction());
        assertEquals("n7sd-vault-backup.n7vault", req.intent.getStringExtra(Intent.EXTRA_TITLE));

        Uri uri = Uri.parse("content://test.docs/backup");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The shadow resolver routes writes to this uri into the buffer, and the result is
        // delivered as if the user had chosen it.
        shadowOf(a.getContentResolver()).registerOutputStream(uri, out);
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle(a);
        String written = out.toString(StandardCharsets.UTF_8);
        // Export writes the vault file's bytes unchanged, and they still decrypt with MASTER.
        assertEquals(new String(Files.readAllBytes(VaultStore.getVaultFile(a).toPath()), StandardCharsets.UTF_8), written);
        assertEquals("Kept", VaultCrypto.decryptPayload(written, MASTER).items.get(0).title);
    }

    @Test
    public void importReplacesTheVaultAndAsksForItsPasswordOrRefusesABadFile() throws Exception {
        VaultCrypto.VaultPayload payload = new VaultCrypto.VaultPayload();
        payload.items.add(new VaultEntry("Imported", "account", "x", "", "pw-123456", ""));
        // The backup is encrypted with a password other than MASTER, so the unlock after import
        // needs that password.
        String backup = VaultCrypto.encryptPayload(payload, "other-pass-1", 1000);

        MainActivity a = launch();
        View root = a.getWindow().getDecorView();
        Uri bad = Uri.parse("content://test.docs/bad");
        // JSON that is not a vault envelope is refused, and no vault is created.
        shadowOf(a.getContentResolver()).registerInputStream(bad, new ByteArrayInputStream("{\"app\":\"x\"}".getBytes(StandardCharsets.UTF_8)));
        click(root, R.id.gate_import);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.getAction());
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(bad));
        settle(a);
        assertEquals("ملف .n7vault غير صالح", toast());
        assertFalse(VaultStore.hasVault(a));

        Uri good = Uri.parse("content://test.docs/good");
        shadowOf(a.getContentResolver()).registerInputStream(good, new ByteArrayInputStream(backup.getBytes(StandardCharsets.UTF_8)));
        click(root, R.id.gate_import);
        req = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(good));
        settle(a);
        // A valid file becomes the vault, and the gate asks for its password in unlock mode.
        assertEquals("✓ تم استيراد الخزنة — أدخل كلمة المرور لفتحها", toast());
        assertEquals("افتح خزنتك المشفّرة", text(root, R.id.gate_title));

        type(root, R.id.gate_master, "other-pass-1");
        click(root, R.id.gate_submit);
        settle(a);
        assertEquals("Imported", text(rows(a).get(0), R.id.item_title));
    }

    @Test
    public void autofillBannerAndMenuAskAndroidToSetThisService() throws Exception {
        // Marking autofill as supported makes the banner appear.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(AutofillManager.class)).setAutofillSupported(true);
        MainActivity a = openVault();
        View root = a.getWindow().getDecorView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.autofill_banner).getVisibility());
        click(root, R.id.autofill_enable_btn);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, i.getAction());
        // The request names this package, so Android offers this app as the autofill service.
        assertEquals("package:com.ixtebex.vault", i.getDataString());
        click(root, R.id.nav_more);
        // Item 4 of the more menu sends the same request.
        pickItem(4);
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, shadowOf(a).getNextStartedActivity().getAction());
    }
}
