/*
 * Drives the autofill service and its authentication activity the way the framework does. Fake
 * forms are laid into a real activity and captured as an AssistStructure under a chosen package.
 * That structure goes to onFillRequest or onSaveRequest through binder-stub callbacks that record
 * what the service answers. Authentication IntentSenders are unwrapped to their saved Intents and
 * used to start AutofillAuthActivity, whose typed master password, clicks and result intent are
 * then checked. Each test first seeds the vault with vault(...) and may lock it, because the
 * locked and unlocked states take different paths.
 */
package com.ixtebex.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ICancellationSignal;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** The autofill service and its activity, driven the way Android's autofill framework drives them. */
public class AutofillTest extends VaultTestBase {
    /**
     * Autofill type that field() gives every row; the parser test changes it for one row to build
     * a toggle.
     */
    private static final int TEXT = View.AUTOFILL_TYPE_TEXT;
    /**
     * Text class plus the password variation; the login forms give this type to their password
     * field, and the tests expect that field among the password ids.
     */
    private static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

    /** A form as a browser or app presents it to autofill: virtual fields under one view. */
    static final class Form extends View {
        final String domain;
        /**
         * A row is read by position through the casts in onProvideAutofillStructure. It must hold
         * a String or null, two Integers, then a String or null, before any hint Strings.
         */
        final Object[][] fields; // {idEntry, hint, inputType, autofillType, value, autofillHints...}

        Form(Context c, String domain, Object[]... fields) {
            super(c);
            this.domain = domain;
            this.fields = fields;
            // Marks the form as important, so the structure captured in screen() includes it and
            // its children.
            setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_YES);
        }

        /**
         * Rebuilds a child's id from the host's autofill id plus i + 1, the same pair set in
         * onProvideAutofillStructure. This lets tests compare the ids the service returns against
         * field(i).
         */
        AutofillId field(int i) {
            return new AutofillId(getAutofillId(), i + 1);
        }

        @Override
        public void onProvideAutofillStructure(ViewStructure s, int flags) {
            super.onProvideAutofillStructure(s, flags);
            // A null domain leaves the web domain unset, so the service has only the screen's
            // package to go on; the locked-save test shows the package then used as domain and
            // title.
            if (domain != null) s.setWebDomain(domain);
            // The child count must be set before newChild(i) is called for each index below it.
            s.setChildCount(fields.length);
            for (int i = 0; i < fields.length; i++) {
                Object[] f = fields[i];
                ViewStructure c = s.newChild(i);
                c.setAutofillId(getAutofillId(), i + 1);
                // The entry name becomes the child's resource id name; the parser test relies on
                // names such as login_email to find the username.
                c.setId(0, "app", "id", (String) f[0]);
                c.setHint((String) f[1]);
                c.setInputType((Integer) f[2]);
                c.setAutofillType((Integer) f[3]);
                // A null value leaves the field with no autofill value, as in a login form nobody
                // has typed into.
                if (f[4] != null) c.setAutofillValue(AutofillValue.forText((String) f[4]));
                // Hints are the row's elements from index 5 on, copied into a String array; a row
                // with only five elements gives an empty array.
                c.setAutofillHints(Arrays.copyOfRange(f, 5, f.length, String[].class));
            }
        }
    }

    /**
     * Builds a row in Form's positional layout with autofill type TEXT, then appends any hints.
     * For example, field("a", null, TYPE_CLASS_TEXT, null, "password") yields {"a", null,
     * TYPE_CLASS_TEXT, TEXT, null, "password"}.
     */
    static Object[] field(String entry, String hint, int inputType, String value, String... autofillHints) {
        Object[] f = {entry, hint, inputType, TEXT, value};
        List<Object> all = new ArrayList<>(Arrays.asList(f));
        all.addAll(Arrays.asList(autofillHints));
        return all.toArray();
    }

    /** A login screen of a web domain: a username and a password field. */
    static Form login(String domain, String user, String pass) {
        // field(0) is the plain-text username with id login_user, and field(1) is the
        // PASSWORD-typed field with id pw; the tests index the service's field ids in that order.
        return form(domain, field("login_user", null, InputType.TYPE_CLASS_TEXT, user),
                field("pw", null, PASSWORD, pass));
    }

    static Form form(String domain, Object[]... fields) {
        return new Form(RuntimeEnvironment.getApplication(), domain, fields);
    }

    /**
     * Lays the forms into a fresh activity and idles the main looper so layout passes run before
     * capture. The component is then overwritten, so the service sees pkg, not the test's own
     * package, as the requesting app.
     */
    static AssistStructure screen(String pkg, View... forms) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(host);
        for (View f : forms) root.addView(f);
        host.setContentView(root);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AssistStructure s = new AssistStructure(host, true, 0);
        s.setActivityComponent(new ComponentName(pkg, pkg + ".Login"));
        return s;
    }

    /**
     * Runs one fill request through a newly set-up service and returns what it passed to
     * onSuccess. The result is null if the service answered with null or has not answered by the
     * time onFillRequest returns; onFailure fails the test.
     */
    static FillResponse fill(AssistStructure s) {
        FillResponse[] got = {null};
        IFillCallback cb = new IFillCallback.Stub() {
            @Override public void onCancellable(ICancellationSignal c) { }
            @Override public void onSuccess(FillResponse r) { got[0] = r; }
            @Override public void onFailure(int id, CharSequence m) { throw new AssertionError(m); }
        };
        // Uses request id 1, the same id that the FillRequest and FillCallback carry.
        ArrayList<FillContext> ctx = new ArrayList<>(List.of(new FillContext(1, s, new AutofillId(1))));
        Robolectric.setupService(VaultAutofillService.class).onFillRequest(
                new FillRequest(1, ctx, new ArrayList<>(), new Bundle(), 0, null, null),
                new CancellationSignal(), new FillCallback(cb, 1));
        return got[0];
    }

    /**
     * Runs one save request. SaveCallback has no public constructor, so it is built by reflection
     * around the stub. The method then waits up to 60 seconds for an empty task on the service's
     * static IO_EXEC. If that executor runs tasks in order, a write the save queued there is done
     * before the test reads the file. It returns the IntentSender given to onSuccess, which is
     * null when the service stored the entry itself.
     */
    static IntentSender save(AssistStructure s) throws Exception {
        IntentSender[] got = {null};
        boolean[] called = {false};
        ISaveCallback cb = new ISaveCallback.Stub() {
            @Override public void onSuccess(IntentSender i) { got[0] = i; called[0] = true; }
            @Override public void onFailure(CharSequence m) { throw new AssertionError(m); }
        };
        Constructor<SaveCallback> c = SaveCallback.class.getDeclaredConstructor(ISaveCallback.class);
        c.setAccessible(true);
        Robolectric.setupService(VaultAutofillService.class).onSaveRequest(
                new SaveRequest(new ArrayList<>(List.of(new FillContext(1, s, new AutofillId(1)))), new Bundle(), null), c.newInstance(cb));
        // A service that returns without calling onSuccess fails here, before any waiting.
        assertTrue(called[0]);
        Field exec = VaultAutofillService.class.getDeclaredField("IO_EXEC");
        exec.setAccessible(true);
        ((ExecutorService) exec.get(null)).submit(() -> { }).get(60, TimeUnit.SECONDS);
        return got[0];
    }

    /**
     * Unwraps Robolectric's IntentSender to the Intent stored in its PendingIntent, so extras such
     * as mode, domain and pass_ids can be read.
     */
    static Intent intentOf(IntentSender sender) {
        return shadowOf(((RoboIntentSender) sender).getPendingIntent()).getSavedIntent();
    }

    /**
     * Reads field i of a dataset as text; getTextValue throws if that value is not a text value.
     */
    static String text(Dataset d, int i) {
        return d.getFieldValues().get(i).getTextValue().toString();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Creates or unlocks the vault with MASTER, then upserts one account entry per group of four
     * arguments, ordered title, url, user, secret. The argument count must be a multiple of four,
     * or the last partial group indexes past the array.
     */
    static void vault(String... titleUrlUserSecret) throws Exception {
        VaultStore.createOrUnlock(app(), MASTER);
        for (int i = 0; i < titleUrlUserSecret.length; i += 4) {
            // VaultEntry takes the user before the url, so arguments i + 2 and i + 1 are swapped
            // into place here.
            VaultStore.upsertEntry(app(), new VaultEntry(titleUrlUserSecret[i], "account", titleUrlUserSecret[i + 2],
                    titleUrlUserSecret[i + 1], titleUrlUserSecret[i + 3], ""));
        }
    }

    /**
     * Runs the activity through its full setup lifecycle with the given intent, as happens when
     * the framework starts an authentication intent.
     */
    static AutofillAuthActivity startAuth(Intent intent) {
        return Robolectric.buildActivity(AutofillAuthActivity.class, intent).setup().get();
    }

    /**
     * Types into the master field, presses unlock, then settles the activity so the unlock outcome
     * is on screen before the test asserts.
     */
    static void unlockWith(AutofillAuthActivity a, String pw) throws Exception {
        View root = a.getWindow().getDecorView();
        type(root, R.id.af_master_input, pw);
        click(root, R.id.af_unlock_btn);
        settle(a);
    }

    @Test
    public void fillRequestWithTheVaultLockedAsksForAuthentication() throws Exception {
        // An empty vault is created first, so after lock() there is a vault file that must be
        // unlocked.
        vault();
        VaultStore.lock();
        Form f = login("shop.test", null, null);
        FillResponse r = fill(screen("com.android.chrome", f));
        // While locked, the whole response is one authentication over both field ids, and no
        // dataset with secrets is sent.
        assertEquals(Arrays.asList(f.field(0), f.field(1)), Arrays.asList(r.getAuthenticationIds()));
        Intent i = intentOf(r.getAuthentication());
        assertEquals(AutofillAuthActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("fill", i.getStringExtra("mode"));
        assertEquals("shop.test", i.getStringExtra("domain"));
        // The intent carries the password field ids; the generate-and-fill test shows that without
        // them the generate button is hidden.
        assertEquals(f.field(1), i.getParcelableArrayListExtra("pass_ids").get(0));
        // SaveInfo is attached even while locked, so a save can still be offered after the user
        // types.
        assertNotNull(r.getSaveInfo());
    }

    @Test
    public void fillRequestWithTheVaultUnlockedOffersMatchesGeneratorAndPicker() throws Exception {
        // The first entry's url has www and a path under the parent of the form's subdomain; the
        // second is unrelated. Only the first matches, so exactly one match dataset comes first.
        vault("Shop", "https://www.shop.test", "bob", "pw-shop-1", "Other", "other.test", "eve", "pw-other-1");
        Form f = login("login.shop.test", null, null);
        FillResponse r = fill(screen("com.android.chrome", f));
        List<Dataset> ds = r.getDatasets();
        // Three datasets, in this order: the match over both fields, a generated password over the
        // password field only, and a picker that sits behind its own authentication.
        assertEquals(3, ds.size());
        assertEquals(Arrays.asList(f.field(0), f.field(1)), ds.get(0).getFieldIds());
        assertEquals("bob", text(ds.get(0), 0));
        assertEquals("pw-shop-1", text(ds.get(0), 1));
        assertEquals(Arrays.asList(f.field(1)), ds.get(1).getFieldIds());
        // Generated passwords are 20 characters, the same length the generator dialog starts at.
        assertEquals(20, text(ds.get(1), 0).length());
        Intent pick = intentOf(ds.get(2).getAuthentication());
        assertEquals("pick", pick.getStringExtra("mode"));
        // Both save types are set, and both fields are required before the framework offers a
        // save.
        assertEquals(SaveInfo.SAVE_DATA_TYPE_USERNAME | SaveInfo.SAVE_DATA_TYPE_PASSWORD, r.getSaveInfo().getType());
        assertEquals(Arrays.asList(f.field(0), f.field(1)), Arrays.asList(r.getSaveInfo().getRequiredIds()));
    }

    @Test
    public void nothingIsOfferedInsideThisAppOrOnAScreenWithoutFields() throws Exception {
        vault("Shop", "shop.test", "bob", "pw-shop-1");
        // A request from the app's own package gets null, and so does a screen whose only field is
        // a number input named title with the hint Search.
        assertNull(fill(screen("com.ixtebex.vault", login("shop.test", null, null))));
        assertNull(fill(screen("com.example.shop", form("shop.test", field("title", "Search", InputType.TYPE_CLASS_NUMBER, null)))));
    }

    @Test
    public void saveRequestWithTheVaultUnlockedStoresTheEntry() throws Exception {
        vault();
        assertNull(save(screen("com.android.chrome", login("192.168.1.1", "admin", "router-pass"))));
        // items.get(0) is the saved entry because the vault was created empty.
        VaultEntry e = VaultCrypto.decryptPayload(VaultStore.readRawEnvelope(app()), MASTER).items.get(0);
        assertEquals("192.168.1.1", e.title);
        assertEquals("network", e.category);
        assertEquals("http://192.168.1.1", e.url);
        assertEquals("admin", e.username);
        assertEquals("router-pass", e.secret);

        // a write that fails is reported, not passed off as saved
        new java.io.File(app().getFilesDir(), "vault.n7vault.tmp").mkdir();
        save(screen("com.android.chrome", login("shop.test", "bob", "shop-pass")));
        // Idling the main looper lets a toast posted from background work appear before toast()
        // reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("فشل الحفظ في n7sd Vault", toast());
    }

    @Test
    public void saveRequestWithTheVaultLockedHandsOverToTheActivityWhichStoresTheEntry() throws Exception {
        vault();
        VaultStore.lock();
        // With no web domain, the save intent's domain falls back to the requesting package.
        Intent i = intentOf(save(screen("com.example.shop", login(null, "bob", "new-pass-1"))));
        assertEquals("save", i.getStringExtra("mode"));
        assertEquals("com.example.shop", i.getStringExtra("domain"));

        // In save mode, a successful unlock stores the captured entry, sets RESULT_OK and finishes
        // the activity.
        AutofillAuthActivity a = startAuth(i);
        unlockWith(a, MASTER);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        // The stored title is the package name, because the form had no domain.
        VaultEntry e = VaultCrypto.decryptPayload(VaultStore.readRawEnvelope(app()), MASTER).items.get(0);
        assertEquals("com.example.shop", e.title);
        assertEquals("bob", e.username);
        assertEquals("new-pass-1", e.secret);
    }

    @Test
    public void fillModeUnlocksAndReturnsTheOneMatch() throws Exception {
        vault("Shop", "shop.test", "bob", "pw-shop-1", "Other", "other.test", "eve", "pw-other-1");
        VaultStore.lock();
        Form f = login("shop.test", null, null);
        AutofillAuthActivity a = startAuth(intentOf(fill(screen("com.android.chrome", f)).getAuthentication()));
        TextView error = a.findViewById(R.id.af_error);
        // A too-short password and a wrong one each set their own error text, and the activity
        // keeps running after both.
        unlockWith(a, "short");
        assertEquals("كلمة المرور يجب أن تكون 6 أحرف على الأقل", error.getText().toString());
        unlockWith(a, "wrong-password");
        assertEquals("كلمة المرور الرئيسية غير صحيحة", error.getText().toString());
        assertFalse(a.isFinishing());

        unlockWith(a, MASTER);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Fill mode returns a whole FillResponse under EXTRA_AUTHENTICATION_RESULT, whose single
        // match covers both fields.
        FillResponse r = shadowOf(a).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
        Dataset d = r.getDatasets().get(0);
        assertEquals(Arrays.asList(f.field(0), f.field(1)), d.getFieldIds());
        assertEquals("pw-shop-1", text(d, 1));
    }

    @Test
    public void pickModeListsMatchesFirstAndReturnsThePickedDataset() throws Exception {
        // Three entries: a non-matching one, one with empty url, user and secret, and the match.
        // The picker lists the match first, then here the other two newest first: Shop, Empty,
        // Other.
        vault("Other", "other.test", "eve", "pw-other-1", "Empty", "", "", "", "Shop", "shop.test", "bob", "pw-shop-1");
        Form f = login("shop.test", null, null);
        Intent pick = intentOf(fill(screen("com.android.chrome", f)).getDatasets().get(2).getAuthentication());
        AutofillAuthActivity a = startAuth(pick);
        assertEquals(View.VISIBLE, a.findViewById(R.id.af_picker_box).getVisibility());
        ListView list = a.findViewById(R.id.af_picker_list);
        assertEquals(3, list.getAdapter().getCount());
        // Each row label joins the title and the user after an icon.
        assertEquals("🛡️ Shop — bob", list.getAdapter().getItem(0));
        // an entry with nothing to fill ends the picker with a cancel
        list.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());

        // The first activity has finished, so a second one is started from the same pick intent.
        a = startAuth(pick);
        list = a.findViewById(R.id.af_picker_list);
        list.performItemClick(null, 2, 2);
        // Pick mode returns a single Dataset, not a FillResponse, because the picker was the
        // authentication of one dataset.
        Dataset d = shadowOf(a).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
        assertEquals("eve", text(d, 0));
        assertEquals("pw-other-1", text(d, 1));
    }

    @Test
    public void generateAndFillPutsOnePasswordInEveryPasswordField() throws Exception {
        vault();
        VaultStore.lock();
        // Two password fields and no username field, so generate-and-fill must put one password
        // into both.
        Form f = form("shop.test", field("new_password", null, PASSWORD, null), field("confirm", null, PASSWORD, null));
        // The vault stays locked; the generate button works from the password ids in the intent
        // alone.
        AutofillAuthActivity a = startAuth(intentOf(fill(screen("com.android.chrome", f)).getAuthentication()));
        click(a.getWindow().getDecorView(), R.id.af_gen_fill_btn);
        FillResponse r = shadowOf(a).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
        Dataset d = r.getDatasets().get(0);
        assertEquals(Arrays.asList(f.field(0), f.field(1)), d.getFieldIds());
        assertEquals(20, text(d, 0).length());
        assertEquals(text(d, 0), text(d, 1));

        // An intent without pass_ids leaves nowhere to put a password, and the generate button is
        // hidden.
        Intent noPasswords = new Intent(app(), AutofillAuthActivity.class).putExtra("mode", "fill");
        assertEquals(View.GONE, startAuth(noPasswords).findViewById(R.id.af_gen_fill_btn).getVisibility());
    }

    @Test
    public void parserFindsFieldsByHintInputTypeAndKeyword() {
        // A row named like a password field is given the toggle autofill type, so the expected
        // password ids show that non-text fields are skipped.
        Object[] nonText = field("password_toggle", null, 0, null);
        nonText[3] = View.AUTOFILL_TYPE_TOGGLE;
        // Rows 0 and 1 are text fields whose names or hints must not be taken. Row 3 is found by
        // its autofill hint, row 4 by its web-password input type, row 5 by its hint text, and row
        // 6 by its id name.
        Form f = form("first.test",
                field("user_search", null, InputType.TYPE_CLASS_TEXT, null),
                field("otp_code", "Account code", InputType.TYPE_CLASS_TEXT, null),
                nonText,
                field("a", null, InputType.TYPE_CLASS_TEXT, null, "password"),
                field("b", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD, null),
                field("c", "كلمة المرور", InputType.TYPE_CLASS_TEXT, " secret "),
                field("login_email", null, InputType.TYPE_CLASS_TEXT, "bob"));
        AutofillStructureParser.ParsedFields p = AutofillStructureParser.parse(
                screen("com.example.shop", f, form("second.test", field("x", null, InputType.TYPE_CLASS_TEXT, null))));
        // The username is row 6 with its typed value; the password value comes from row 5 with its
        // surrounding spaces trimmed.
        assertEquals(f.field(6), p.usernameId);
        assertEquals("bob", p.usernameValue);
        assertEquals(Arrays.asList(f.field(3), f.field(4), f.field(5)), p.passwordIds);
        assertEquals("secret", p.passwordValue);
        // The second form's domain is ignored because the first web domain found is kept.
        assertEquals("first.test", p.webDomain);
        assertEquals("com.example.shop", p.packageName);
    }

    @Test
    public void findMatchesByHostSubdomainAndPackageToken() throws Exception {
        vault("GitHub", "https://www.github.com/login", "", "pw-1", "Facebook", "", "", "pw-2", "Router", "http://192.168.1.1", "", "pw-3");
        // Host matching: a subdomain and the bare host both find the entry whose url has www and a
        // path, but a host that merely begins with the entry's host finds nothing.
        assertEquals("GitHub", VaultStore.findMatches("gist.github.com", null).get(0).title);
        assertEquals("GitHub", VaultStore.findMatches("github.com", null).get(0).title);
        assertTrue(VaultStore.findMatches("github.com.evil.test", null).isEmpty());
        // Package matching: a package token equal to the entry's name, case aside, finds it even
        // when the entry has no url. A token that is only a prefix of a name, or a package with no
        // related token, finds nothing.
        assertEquals("Facebook", VaultStore.findMatches(null, "com.facebook.katana").get(0).title);
        assertEquals("GitHub", VaultStore.findMatches(null, "com.github.android").get(0).title);
        assertTrue(VaultStore.findMatches(null, "com.git.tool").isEmpty());
        assertTrue(VaultStore.findMatches(null, "com.google.android.gm").isEmpty());
        assertEquals("Router", VaultStore.findMatches("192.168.1.1", null).get(0).title);
    }
}
