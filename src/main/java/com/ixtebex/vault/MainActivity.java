/*
 * Runs the vault's single screen. The first half is a gate that creates or unlocks the encrypted
 * store. Once VaultStore reports unlocked, the second half shows a filtered list of entries, with
 * dialogs to add, edit and delete entries, generate passwords, sync over the LAN, check for
 * updates, and import or export the encrypted file. syncUiMode picks the visible half from
 * VaultStore's lock state, and most actions finish by calling it or refreshList to redraw. Disk,
 * crypto and network jobs go through one single-thread executor, so they run one after another off
 * the main thread and post their UI changes back with runOnUiThread. The activeCat field and the
 * search box together decide which entries refreshList shows.
 */
package com.ixtebex.vault;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * View references are looked up once in onCreate and reused by both the gate and vault modes.
 * Entries are not cached here; refreshList reads them from VaultStore on each redraw.
 */
public final class MainActivity extends AppCompatActivity {

    /**
     * Shown in the header subtitle, the settings menu, the update dialogs and the User-Agent of
     * update requests. It is display text only; the update decision compares APP_BUILD instead.
     */
    private static final String APP_VERSION = "1.3.0";
    /**
     * The update check compares the remote "build" number against this value, so a remote build of
     * 5 against 4 counts as an update. It is also the fallback when the reply carries no build
     * field.
     */
    private static final int APP_BUILD = 4;
    // النطاق الرئيسي للموقع السحابي
    private static final String PRIMARY_DOMAIN = "https://safebox.example";

    /**
     * syncUiMode keeps these two containers in opposite visibility: exactly one of gate and vault
     * is shown.
     */
    private View gateView;
    private View vaultView;
    /**
     * These two views receive system-bar padding in applyEdgeToEdgeSafeInsets so their content
     * stays clear of the status and navigation bars.
     */
    private View vaultTopWrap;
    private View bottomNavBar;
    /**
     * refreshList rewrites this subtitle on every refresh with the health percentage, the total
     * item count and the version.
     */
    private TextView headerSubtitle;
    private TextView gateTitle;
    private TextView gateSub;
    /**
     * The error line is hidden at the start of each submit and whenever the gate is redrawn, so a
     * stale message does not survive a retry.
     */
    private TextView gateError;
    private TextView strengthText;
    private EditText masterInput;
    private EditText confirmInput;
    /**
     * The confirm field and the strength line appear only when no vault exists yet, because
     * confirmation matters only when a new master password is being set.
     */
    private View confirmWrap;
    private Button gateSubmitBtn;
    private Button resetVaultBtn;

    /**
     * The banner is shown only while system autofill is supported but not enabled for this app;
     * updateAutofillStatusBanner decides this.
     */
    private View autofillBanner;
    private TextView autofillBannerText;
    private Button autofillEnableBtn;

    /**
     * refreshList reads the search text on every refresh, trimmed and lower-cased, and matches it
     * against several entry fields.
     */
    private EditText searchInput;
    private TextView emptyView;
    private RecyclerView entriesRecycler;
    private ExtendedFloatingActionButton fabAdd;

    /**
     * Created in onCreate. It receives the filtered, sorted list plus the set of reused secrets on
     * each refresh, and reports user actions back through its Listener.
     */
    private EntryAdapter adapter;
    /**
     * A single worker thread serialises every store write, import, export and network call, so two
     * saves or a save and a sync cannot interleave.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Holds the category key chosen by the chips: "all", "favorites" or a stored category name.
     * refreshList filters by it and highlightChips dims the other chips.
     */
    private String activeCat = "all";

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. The callback receives the chosen document Uri, or null when the picker
     * is cancelled.
     */
    private final ActivityResultLauncher<String> exportLauncher =
            registerForActivityResult(new ActivityResultContracts.CreateDocument("application/json"), this::exportToUri);
    /**
     * The Open Document picker hands the selected Uri to importFromUri, which validates the
     * content before replacing anything.
     */
    private final ActivityResultLauncher<String[]> importLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::importFromUri);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first so the AppCompat window and the result registry are ready
        // before the layout is inflated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Every view lookup happens before applyEdgeToEdgeSafeInsets, because its listener writes
        // padding and margins onto these fields and would fail on nulls.
        gateView = findViewById(R.id.gate_container);
        vaultView = findViewById(R.id.vault_container);
        vaultTopWrap = findViewById(R.id.vault_top_wrap);
        bottomNavBar = findViewById(R.id.bottom_nav_bar);
        headerSubtitle = findViewById(R.id.header_subtitle);

        gateTitle = findViewById(R.id.gate_title);
        gateSub = findViewById(R.id.gate_sub);
        gateError = findViewById(R.id.gate_error);
        strengthText = findViewById(R.id.gate_strength);
        masterInput = findViewById(R.id.gate_master);
        confirmInput = findViewById(R.id.gate_confirm);
        confirmWrap = findViewById(R.id.gate_confirm_wrap);
        gateSubmitBtn = findViewById(R.id.gate_submit);
        resetVaultBtn = findViewById(R.id.gate_reset);
        // Kept as a local because it is only needed to attach its click listener.
        Button importGateBtn = findViewById(R.id.gate_import);

        autofillBanner = findViewById(R.id.autofill_banner);
        autofillBannerText = findViewById(R.id.autofill_banner_text);
        autofillEnableBtn = findViewById(R.id.autofill_enable_btn);

        searchInput = findViewById(R.id.search_input);
        emptyView = findViewById(R.id.empty_view);
        entriesRecycler = findViewById(R.id.entries_recycler);
        fabAdd = findViewById(R.id.fab_add);

        // Installed before syncUiMode so the first visible mode is already padded for the bars and
        // cutout.
        applyEdgeToEdgeSafeInsets();

        // Each row action funnels into a method of this activity, so dialogs, clipboard handling
        // and saving stay in one place rather than in the adapter.
        adapter = new EntryAdapter(new EntryAdapter.Listener() {
            @Override
            public void onCopy(String label, String value, boolean sensitive) {
                copyToClipboard(label, value, sensitive);
            }

            @Override
            public void onEdit(VaultEntry entry) {
                showEntryDialog(entry);
            }

            @Override
            public void onDelete(VaultEntry entry) {
                confirmDelete(entry);
            }

            @Override
            public void onToggleFavorite(VaultEntry entry) {
                // The flag is flipped on the shared entry before saving so the stored copy carries
                // the new value. The catch flips it back, so the in-memory list matches the store
                // when the write fails.
                entry.favorite = !entry.favorite;
                exec.execute(() -> {
                    try {
                        VaultStore.upsertEntry(getApplicationContext(), entry);
                        runOnUiThread(() -> {
                            // The list is refreshed on success because favorites sort first, so
                            // the row may move to a new position.
                            refreshList();
                            Toast.makeText(MainActivity.this, entry.favorite ? "★ أُضيف للمفضلة" : "أُزيل من المفضلة", Toast.LENGTH_SHORT).show();
                        });
                    } catch (Exception e) {
                        entry.favorite = !entry.favorite;
                        runOnUiThread(() -> Toast.makeText(MainActivity.this, "فشل الحفظ", Toast.LENGTH_SHORT).show());
                    }
                });
            }

            @Override
            public void onOpenUrl(String rawUrl) {
                openSafeUrl(rawUrl);
            }
        });

        entriesRecycler.setLayoutManager(new LinearLayoutManager(this));
        entriesRecycler.setAdapter(adapter);

        // مستمع لتتبع قوة كلمة مرور البوابة الرئيسية الأولية
        masterInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // An estimate of 0 clears the label. 95 bits and above reads as very strong, 65 to
                // 94 as strong, and anything lower as medium, so a 70-bit password shows "strong
                // (70 bit)". Unlike the entry dialog, the gate has no weak label.
                int bits = VaultCrypto.estimateEntropyBits(s.toString());
                if (bits == 0) {
                    strengthText.setText("");
                } else if (bits >= 95) {
                    strengthText.setText("قوة كلمة المرور: قوية جداً (" + bits + " bit)");
                } else if (bits >= 65) {
                    strengthText.setText("قوة كلمة المرور: قوية (" + bits + " bit)");
                } else {
                    strengthText.setText("قوة كلمة المرور: متوسطة (" + bits + " bit)");
                }
            }
        });

        // All validation and the background key derivation happen in handleGateSubmit.
        gateSubmitBtn.setOnClickListener(v -> handleGateSubmit());
        // The picker accepts any MIME type, so a file is judged only by its content in
        // importFromUri.
        importGateBtn.setOnClickListener(v -> importLauncher.launch(new String[]{"*/*"}));
        // After the user confirms, the local vault is deleted. syncUiMode then redraws the gate,
        // which switches to the create wording because hasVault no longer finds a vault.
        resetVaultBtn.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("بدء خزنة جديدة")
                .setMessage("سيتم حذف الخزنة المحلية المشفّرة الحالية نهائياً. هل أنت متأكد؟")
                .setPositiveButton("حذف", (d, w) -> {
                    VaultStore.resetVault(this);
                    syncUiMode();
                })
                .setNegativeButton("إلغاء", null)
                .show());

        findViewById(R.id.btn_lock).setOnClickListener(v -> {
            // lock is followed at once by syncUiMode so the gate replaces the list in the same
            // click.
            VaultStore.lock();
            syncUiMode();
            Toast.makeText(this, "تم قفل الخزنة ومسح الذاكرة", Toast.LENGTH_SHORT).show();
        });

        // The vault tab does not reload anything; it only scrolls the list back to the first row.
        findViewById(R.id.nav_vault).setOnClickListener(v -> entriesRecycler.smoothScrollToPosition(0));
        findViewById(R.id.nav_generator).setOnClickListener(v -> showGeneratorDialog());
        findViewById(R.id.nav_sync).setOnClickListener(v -> showSyncDialog());
        findViewById(R.id.nav_more).setOnClickListener(v -> showSettingsMenuDialog());

        // Passing null tells showEntryDialog to build a new entry instead of editing one.
        fabAdd.setOnClickListener(v -> showEntryDialog(null));
        autofillEnableBtn.setOnClickListener(v -> requestSystemAutofill());

        // The list is refreshed on every keystroke, so filtering and the health header follow the
        // search text live.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { refreshList(); }
            @Override public void afterTextChanged(Editable s) {}
        });

        // The keys given here must match the category strings stored in entries and the cats array
        // in highlightChips, or a chip will filter to nothing or never highlight.
        setupCategoryChip(R.id.chip_all, "all");
        setupCategoryChip(R.id.chip_favorites, "favorites");
        setupCategoryChip(R.id.chip_account, "account");
        setupCategoryChip(R.id.chip_network, "network");
        setupCategoryChip(R.id.chip_note, "note");
        setupCategoryChip(R.id.chip_recovery, "recovery");

        // The first mode shown is whatever VaultStore currently reports, so an unlocked store goes
        // straight to the list without asking for the password again.
        syncUiMode();
    }

    private void applyEdgeToEdgeSafeInsets() {
        // The density-scaled sizes are computed once here rather than on every inset pass.
        final int dp8 = dp(8), dp10 = dp(10), dp14 = dp(14), dp16 = dp(16), dp86 = dp(86);
        View root = findViewById(R.id.root_container);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
            // System bars and display cutout are combined so content also clears a notch on the
            // sides or top.
            Insets sys = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            gateView.setPadding(sys.left, sys.top + dp10, sys.right, sys.bottom + dp10);
            vaultTopWrap.setPadding(sys.left + dp16, sys.top + dp14, sys.right + dp16, dp8);
            bottomNavBar.setPadding(sys.left + dp10, dp8, sys.right + dp10, sys.bottom + dp10);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) fabAdd.getLayoutParams();
            // The FAB's bottom margin is the bottom inset plus 86dp, so it floats above the bottom
            // nav bar. At density 2.0 with a 48px inset that is 48 + 172 = 220px.
            lp.bottomMargin = sys.bottom + dp86;
            fabAdd.setLayoutParams(lp);
            // The insets are returned unconsumed so child views can still react to them.
            return windowInsets;
        });
        // Requests a fresh insets pass so the listener runs even if insets were dispatched before
        // it was set.
        ViewCompat.requestApplyInsets(root);
    }

    private int dp(int value) {
        // Rounds the scaled value to whole pixels. At density 2.75, dp(10) is 27.5, which becomes
        // 28.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void openSafeUrl(String rawUrl) {
        // A null or blank link is ignored with no message.
        if (rawUrl == null || rawUrl.trim().isEmpty()) return;
        String url = rawUrl.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            boolean isLocal = url.matches("^(192\\.168\\.|10\\.|172\\.(1[6-9]|2\\d|3[01])\\.|127\\.|localhost).*");
            url = (isLocal ? "http://" : "https://") + url;
        }
        try {
            // The catch covers the case where no installed app can handle the link, showing a
            // short toast instead of crashing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "تعذّر فتح الرابط", Toast.LENGTH_SHORT).show();
        }
    }

    private void showSettingsMenuDialog() {
        String[] options = {
                "⬆ مركز التحديثات (v" + APP_VERSION + ")",
                "🌐 فتح الموقع السحابي (safebox.example)",
                "📤 تصدير نسخة مشفّرة (.n7vault)",
                "📥 استيراد خزنة مشفّرة (.n7vault)",
                "🛡️ إعدادات التعبئة التلقائية للنظام"
        };
        new AlertDialog.Builder(this)
                .setTitle("⚙️ الإعدادات والأدوات")
                .setItems(options, (dialog, which) -> {
                    // The which index depends on the order of the options array, so reordering the
                    // menu text requires reordering these branches.
                    if (which == 0) showUpdatesDialog();
                    else if (which == 1) openSafeUrl(PRIMARY_DOMAIN);
                    else if (which == 2) exportLauncher.launch("n7sd-vault-backup.n7vault");
                    else if (which == 3) importLauncher.launch(new String[]{"*/*"});
                    else if (which == 4) requestSystemAutofill();
                })
                .setNegativeButton("إغلاق", null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is re-checked on every resume because the user may return from system
        // settings after enabling autofill.
        updateAutofillStatusBanner();
        // When unlocked, only the list is refreshed. Otherwise syncUiMode redraws the gate, for
        // example after an import or reset changed whether a vault exists.
        if (VaultStore.isUnlocked()) refreshList();
        else syncUiMode();
    }

    /**
     * Each chip click stores its key, restyles all chips and re-filters the list, in that order so
     * the highlight and the list agree.
     */
    private void setupCategoryChip(int id, String cat) {
        Button b = findViewById(id);
        b.setOnClickListener(v -> {
            activeCat = cat;
            highlightChips();
            refreshList();
        });
    }

    private void highlightChips() {
        // ids and cats are parallel arrays: position i of one must describe the same chip as
        // position i of the other.
        int[] ids = {R.id.chip_all, R.id.chip_favorites, R.id.chip_account, R.id.chip_network, R.id.chip_note, R.id.chip_recovery};
        String[] cats = {"all", "favorites", "account", "network", "note", "recovery"};
        for (int i = 0; i < ids.length; i++) {
            View v = findViewById(ids[i]);
            boolean active = cats[i].equals(activeCat);
            // The inactive chips are dimmed and shrunk slightly while the active one is enlarged,
            // giving a visible selection without extra drawables.
            v.setAlpha(active ? 1.0f : 0.55f);
            v.setScaleX(active ? 1.02f : 0.98f);
            v.setScaleY(active ? 1.02f : 0.98f);
        }
    }

    private void syncUiMode() {
        // This single check decides the whole screen. Callers invoke this method after any change
        // to lock state or to the stored file.
        boolean unlocked = VaultStore.isUnlocked();
        if (unlocked) {
            gateView.setVisibility(View.GONE);
            vaultView.setVisibility(View.VISIBLE);
            highlightChips();
            updateAutofillStatusBanner();
            refreshList();
        } else {
            vaultView.setVisibility(View.GONE);
            gateView.setVisibility(View.VISIBLE);
            // hasVault switches every gate label between the unlock and create variants, hides or
            // shows the confirm field and strength line, and shows the reset button only when
            // there is something to reset.
            boolean exists = VaultStore.hasVault(this);
            gateTitle.setText(exists ? "افتح خزنتك المشفّرة" : "أنشئ خزنتك المشفّرة");
            gateSub.setText(exists ? "أدخل كلمة المرور الرئيسية لفك التشفير محلياً داخل الذاكرة" : "تشفير AES-256-GCM محلي 100% متوافق مع الكمبيوتر والموقع");
            gateSubmitBtn.setText(exists ? "فتح الخزنة" : "إنشاء وفتح الخزنة");
            confirmWrap.setVisibility(exists ? View.GONE : View.VISIBLE);
            strengthText.setVisibility(exists ? View.GONE : View.VISIBLE);
            resetVaultBtn.setVisibility(exists ? View.VISIBLE : View.GONE);
            gateError.setVisibility(View.GONE);
            // Both password fields are emptied each time the gate is shown, so the master password
            // does not linger in the field after locking.
            masterInput.setText("");
            confirmInput.setText("");
        }
    }

    private void handleGateSubmit() {
        gateError.setVisibility(View.GONE);
        String pw = masterInput.getText().toString();
        // Whether a vault exists is read before the background job starts, so the failure path can
        // restore the matching button label.
        boolean exists = VaultStore.hasVault(this);

        // The six-character minimum applies to both creating and unlocking, so a five-character
        // attempt is rejected before any key derivation runs.
        if (pw.length() < 6) {
            gateError.setText("كلمة المرور يجب أن تكون 6 أحرف على الأقل");
            gateError.setVisibility(View.VISIBLE);
            return;
        }
        // The confirmation is compared only when creating, because an existing vault has no
        // confirm field on screen.
        if (!exists && !pw.equals(confirmInput.getText().toString())) {
            gateError.setText("كلمتا المرور غير متطابقتين");
            gateError.setVisibility(View.VISIBLE);
            return;
        }

        // Disabling the button stops a second tap from queueing another derivation while the first
        // is still running.
        gateSubmitBtn.setEnabled(false);
        gateSubmitBtn.setText("جاري اشتقاق المفتاح...");
        exec.execute(() -> {
            try {
                // One call serves both cases. Any exception, whether from a wrong password or a
                // damaged file, ends in the same combined error message.
                VaultStore.createOrUnlock(getApplicationContext(), pw);
                runOnUiThread(() -> {
                    gateSubmitBtn.setEnabled(true);
                    // On success syncUiMode switches to the vault, so the busy label needs no
                    // explicit reset here.
                    syncUiMode();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    gateSubmitBtn.setEnabled(true);
                    gateSubmitBtn.setText(exists ? "فتح الخزنة" : "إنشاء وفتح الخزنة");
                    gateError.setText("كلمة المرور الرئيسية غير صحيحة أو الملف تالف");
                    gateError.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    private void updateAutofillStatusBanner() {
        AutofillManager afm = getSystemService(AutofillManager.class);
        // AutofillManager.hasEnabledAutofillServices reports whether this app's own service is the
        // enabled one. The banner therefore appears only on devices that support autofill and have
        // some other service, or none, selected.
        if (afm == null || !afm.isAutofillSupported() || afm.hasEnabledAutofillServices()) {
            autofillBanner.setVisibility(View.GONE);
        } else {
            autofillBanner.setVisibility(View.VISIBLE);
            autofillBannerText.setText("فعّل n7sd Vault للتعبئة التلقائية على جهازك");
            autofillEnableBtn.setText("تفعيل الآن");
        }
    }

    private void requestSystemAutofill() {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE);
            // The package data URI is required by ACTION_REQUEST_SET_AUTOFILL_SERVICE so the
            // system knows which app's service to offer.
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            // When the direct request cannot be launched, general settings open instead, with a
            // toast naming the menu path to follow.
            startActivity(new Intent(Settings.ACTION_SETTINGS));
            Toast.makeText(this, "اختر: كلمات المرور والتعبئة التلقائية -> n7sd Vault", Toast.LENGTH_LONG).show();
        }
    }

    private void refreshList() {
        // The query is lower-cased with Locale.ROOT, matching contains, so case-insensitive
        // matching does not depend on the device language.
        String q = searchInput.getText() == null ? "" : searchInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<VaultEntry> all = VaultStore.getItems();
        List<VaultEntry> filtered = new ArrayList<>();

        for (VaultEntry e : all) {
            // "favorites" is a virtual category that tests the flag, "all" passes every entry, and
            // any other key must equal the entry's stored category exactly.
            boolean catMatch = "favorites".equals(activeCat) ? e.favorite : ("all".equals(activeCat) || activeCat.equals(e.category));
            if (!catMatch) continue;

            if (!q.isEmpty()) {
                // Secrets are searched only for note entries, where the secret is the message
                // body, so typing part of a password does not reveal which account uses it.
                boolean txtMatch = contains(e.title, q) || contains(e.username, q) || contains(e.url, q) || contains(e.notes, q);
                if ("note".equals(e.category)) {
                    txtMatch = txtMatch || contains(e.secret, q);
                }
                if (!txtMatch) continue;
            }
            filtered.add(e);
        }

        // Favorites sort before everything else, and within each group the newest updatedAt comes
        // first. A favorite edited last year still sits above a non-favorite edited today.
        Collections.sort(filtered, (a, b) -> {
            if (a.favorite != b.favorite) return a.favorite ? -1 : 1;
            return Long.compare(b.updatedAt, a.updatedAt);
        });

        // حساب نسبة صحة الخزنة وكشف كلمات المرور المكررة
        Map<String, Integer> freq = new HashMap<>();
        int pwTotal = 0;
        for (VaultEntry e : all) {
            // Only account and network entries with a secret of at least three characters are
            // counted, so notes and recovery codes do not affect the score.
            if (("account".equals(e.category) || "network".equals(e.category)) && e.secret != null && e.secret.length() >= 3) {
                pwTotal++;
                freq.put(e.secret, freq.getOrDefault(e.secret, 0) + 1);
            }
        }
        Set<String> reused = new HashSet<>();
        for (Map.Entry<String, Integer> entry : freq.entrySet()) {
            if (entry.getValue() > 1) reused.add(entry.getKey());
        }
        int pwHealthy = 0;
        for (VaultEntry e : all) {
            if (("account".equals(e.category) || "network".equals(e.category)) && e.secret != null && e.secret.length() >= 3) {
                // A password is healthy when it estimates at 65 bits or more and no other counted
                // entry uses the same secret.
                if (VaultCrypto.estimateEntropyBits(e.secret) >= 65 && !reused.contains(e.secret)) {
                    pwHealthy++;
                }
            }
        }
        // With no counted passwords the score is 100. With four secrets A, A, B, C, where B is
        // weak and C is 70 bits, only C is healthy: 1 × 100 / 4 = 25%.
        int healthPct = pwTotal == 0 ? 100 : Math.round((pwHealthy * 100.0f) / pwTotal);
        headerSubtitle.setText("صحة الأمان " + healthPct + "% · " + all.size() + " عنصر · v" + APP_VERSION);

        // The reused set goes to the adapter along with the list so rows sharing a password can be
        // marked.
        adapter.submit(filtered, reused);
        emptyView.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private boolean contains(String v, String q) {
        // A null field never matches. The field is lower-cased with the same ROOT locale as the
        // query.
        return v != null && v.toLowerCase(Locale.ROOT).contains(q);
    }

    /**
     * Editing writes straight into the passed entry object, which is then saved. A new VaultEntry
     * is created only when existing is null.
     */
    private void showEntryDialog(VaultEntry existing) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_entry, null);
        Button btnTypeAcc = view.findViewById(R.id.d_type_account);
        Button btnTypeNet = view.findViewById(R.id.d_type_network);
        Button btnTypeNote = view.findViewById(R.id.d_type_note);
        Button btnTypeRec = view.findViewById(R.id.d_type_recovery);
        TextView tvHint = view.findViewById(R.id.d_ctx_hint);
        EditText etTitle = view.findViewById(R.id.d_title);
        View userWrap = view.findViewById(R.id.d_user_wrap);
        EditText etUser = view.findViewById(R.id.d_user);
        View urlWrap = view.findViewById(R.id.d_url_wrap);
        EditText etUrl = view.findViewById(R.id.d_url);
        View secretSingleWrap = view.findViewById(R.id.d_secret_single_wrap);
        EditText etSecret = view.findViewById(R.id.d_secret);
        TextView tvPwStrength = view.findViewById(R.id.d_pw_strength);
        Button btnGen = view.findViewById(R.id.d_gen_btn);

        // العناصر الديناميكية الخاصة بالرسائل والأكواد
        View secretMultiWrap = view.findViewById(R.id.d_secret_multi_wrap);
        TextView tvMultiLabel = view.findViewById(R.id.d_secret_multi_label);
        TextView tvCharCount = view.findViewById(R.id.d_char_count);
        EditText etSecretMulti = view.findViewById(R.id.d_secret_multiline);
        View notesWrap = view.findViewById(R.id.d_notes_wrap);
        EditText etNotes = view.findViewById(R.id.d_notes);

        CheckBox cbFav = view.findViewById(R.id.d_favorite);

        // مصفوفة بعنصر واحد ليمكن تعديل الفئة المختارة من داخل الـ lambda
        final String[] selectedCat = new String[]{existing != null && existing.category != null ? existing.category : "account"};

        // Toggles which input groups are visible for the selected category. Note mode shows only
        // the title and the multiline body. Recovery adds username and notes to the multiline box.
        // Network and account share the single-line secret layout and differ only in hints. Any
        // unrecognised category falls through to the account layout.
        Runnable updateDynamicForm = () -> {
            String cat = selectedCat[0];
            btnTypeAcc.setAlpha("account".equals(cat) ? 1.0f : 0.48f);
            btnTypeNet.setAlpha("network".equals(cat) ? 1.0f : 0.48f);
            btnTypeNote.setAlpha("note".equals(cat) ? 1.0f : 0.48f);
            btnTypeRec.setAlpha("recovery".equals(cat) ? 1.0f : 0.48f);

            if ("note".equals(cat)) {
                tvHint.setText("✉️ وضع الرسالة السرية — محرر خاص مشفّر للرسائل والملاحظات الحساسة، تُعرض مخفية لحماية خصوصيتك.");
                tvHint.setBackgroundResource(R.drawable.bg_note_box);
                etTitle.setHint("عنوان الرسالة السرية (مثلاً: سر خاص / معلومات مهمة)");
                userWrap.setVisibility(View.GONE);
                urlWrap.setVisibility(View.GONE);
                secretSingleWrap.setVisibility(View.GONE);
                notesWrap.setVisibility(View.GONE);
                secretMultiWrap.setVisibility(View.VISIBLE);
                tvMultiLabel.setText("✉️ نص الرسالة السرية المشفّرة");
                tvMultiLabel.setTextColor(ContextCompat.getColor(this, R.color.vault_purple));
                etSecretMulti.setBackgroundResource(R.drawable.bg_note_box);
                etSecretMulti.setTypeface(Typeface.DEFAULT);
                etSecretMulti.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
                etSecretMulti.setHint("اكتب رسالتك السرية هنا... ستُشفّر بـ AES-256-GCM وتُخفى تلقائياً");
            } else if ("recovery".equals(cat)) {
                tvHint.setText("🛡️ وضع أكواد الاسترداد — لحفظ رموز النسخ الاحتياطي (2FA) بتنسيق منظم ومخفي.");
                tvHint.setBackgroundResource(R.drawable.bg_recovery_box);
                etTitle.setHint("الخدمة (مثلاً: أكواد استرداد Google أو GitHub)");
                userWrap.setVisibility(View.VISIBLE);
                etUser.setHint("اسم الحساب أو البريد المرتبط (اختياري)");
                urlWrap.setVisibility(View.GONE);
                secretSingleWrap.setVisibility(View.GONE);
                notesWrap.setVisibility(View.VISIBLE);
                secretMultiWrap.setVisibility(View.VISIBLE);
                tvMultiLabel.setText("🛡️ أكواد الاسترداد (كود واحد في كل سطر)");
                tvMultiLabel.setTextColor(ContextCompat.getColor(this, R.color.vault_amber));
                etSecretMulti.setBackgroundResource(R.drawable.bg_recovery_box);
                etSecretMulti.setTypeface(Typeface.MONOSPACE);
                etSecretMulti.setTextDirection(View.TEXT_DIRECTION_LTR);
                etSecretMulti.setHint("ABCD-1234\nEFGH-5678\n...");
            } else if ("network".equals(cat)) {
                tvHint.setText("📡 نموذج شبكة وراوتر — يدعم عناوين http:// الداخلية مثل 192.168.1.1 و 192.168.1.217.");
                tvHint.setBackgroundResource(R.drawable.bg_banner);
                etTitle.setHint("اسم الجهاز (مثلاً: راوتر البيت / سويتش TP-Link)");
                userWrap.setVisibility(View.VISIBLE);
                etUser.setHint("اسم المستخدم (مثلاً: admin)");
                urlWrap.setVisibility(View.VISIBLE);
                etUrl.setHint("http://192.168.1.1 أو 192.168.1.217");
                secretSingleWrap.setVisibility(View.VISIBLE);
                secretMultiWrap.setVisibility(View.GONE);
                notesWrap.setVisibility(View.VISIBLE);
            } else {
                tvHint.setText("🔑 نموذج حساب موقع أو تطبيق — يتعرف عليه Android Autofill والمتصفح للتعبئة التلقائية.");
                tvHint.setBackgroundResource(R.drawable.bg_banner);
                etTitle.setHint("العنوان (مثلاً: Instagram أو GitHub)");
                userWrap.setVisibility(View.VISIBLE);
                etUser.setHint("اسم المستخدم / البريد");
                urlWrap.setVisibility(View.VISIBLE);
                etUrl.setHint("الرابط (https://...)");
                secretSingleWrap.setVisibility(View.VISIBLE);
                secretMultiWrap.setVisibility(View.GONE);
                notesWrap.setVisibility(View.VISIBLE);
            }
        };

        // Each type button stores its key in the shared array and then redraws the form, so onSave
        // later reads the last category chosen.
        btnTypeAcc.setOnClickListener(v -> { selectedCat[0] = "account"; updateDynamicForm.run(); });
        btnTypeNet.setOnClickListener(v -> { selectedCat[0] = "network"; updateDynamicForm.run(); });
        btnTypeNote.setOnClickListener(v -> { selectedCat[0] = "note"; updateDynamicForm.run(); });
        btnTypeRec.setOnClickListener(v -> { selectedCat[0] = "recovery"; updateDynamicForm.run(); });

        // مؤشر قوة كلمة المرور في حقل الإدخال الأحادي
        TextWatcher strengthWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The thresholds here are 85 and 65 bits, unlike the gate's 95 and 65. A 90-bit
                // secret reads as very strong in this dialog but only strong on the gate.
                int bits = VaultCrypto.estimateEntropyBits(s.toString());
                if (bits == 0) {
                    tvPwStrength.setVisibility(View.GONE);
                } else {
                    tvPwStrength.setVisibility(View.VISIBLE);
                    if (bits >= 85) {
                        tvPwStrength.setText("✓ كلمة مرور قوية جداً (" + bits + " bit)");
                        tvPwStrength.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.vault_accent));
                    } else if (bits >= 65) {
                        tvPwStrength.setText("✓ كلمة مرور قوية (" + bits + " bit)");
                        tvPwStrength.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.vault_accent_2));
                    } else {
                        tvPwStrength.setText("⚠ كلمة مرور ضعيفة (" + bits + " bit) — اضغط ⚡ توليد");
                        tvPwStrength.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.vault_amber));
                    }
                }
            }
        };
        // The watcher is attached before the fields are filled below, so editing an entry shows
        // its strength as soon as the dialog opens.
        etSecret.addTextChangedListener(strengthWatcher);

        // عداد حروف يعمل أثناء الكتابة في لوحة الرسائل أو مربع الأكواد الجماعي
        TextWatcher countWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                tvCharCount.setText(s.length() + " حرف");
            }
        };
        etSecretMulti.addTextChangedListener(countWatcher);

        // تعبئة الحقول عند تعديل عنصر موجود
        if (existing != null) {
            etTitle.setText(existing.title);
            etUser.setText(existing.username);
            etUrl.setText(existing.url);
            cbFav.setChecked(existing.favorite);
            if ("note".equals(existing.category) || "recovery".equals(existing.category)) {
                // Note and recovery entries keep their body in secret. When secret is empty, the
                // stored notes are shown in the body box instead. A note's separate notes field is
                // blanked because note mode hides it.
                String multiVal = existing.secret != null && !existing.secret.isEmpty() ? existing.secret : existing.notes;
                etSecretMulti.setText(multiVal);
                etNotes.setText("recovery".equals(existing.category) ? existing.notes : "");
            } else {
                etSecret.setText(existing.secret);
                etNotes.setText(existing.notes);
            }
        }

        // Runs after the fields are filled so visibility and hints match the entry's own category
        // from the start.
        updateDynamicForm.run();
        btnGen.setOnClickListener(v -> {
            // Fills the single-line secret with a 20-character password using all four character
            // classes, then switches the input type to visible so the user can see the result.
            String pw = VaultCrypto.generatePassword(20, true, true, true, true);
            etSecret.setText(pw);
            etSecret.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(existing == null ? "إضافة عنصر مشفّر" : "تعديل العنصر")
                .setView(view);

        // The dialog stays open when the title is missing, so the other fields keep what was typed
        DialogInterface.OnClickListener onSave = (dialog, which) -> {
            String title = etTitle.getText().toString().trim();
            if (title.isEmpty()) {
                Toast.makeText(this, "العنوان مطلوب", Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();

            String cat = selectedCat[0];
            // Reusing the existing object keeps its id, the same id confirmDelete passes to
            // deleteEntry.
            VaultEntry entry = existing != null ? existing : new VaultEntry();
            entry.title = title;
            entry.category = cat;
            entry.favorite = cbFav.isChecked();

            // Fields that the chosen category hides are blanked rather than saved, so turning an
            // account into a note drops its username and link.
            if ("note".equals(cat)) {
                entry.username = ""; entry.url = "";
                entry.secret = etSecretMulti.getText().toString();
                entry.notes = "";
            } else if ("recovery".equals(cat)) {
                entry.username = etUser.getText().toString().trim(); entry.url = "";
                entry.secret = etSecretMulti.getText().toString();
                entry.notes = etNotes.getText().toString().trim();
            } else {
                entry.username = etUser.getText().toString().trim();
                entry.url = etUrl.getText().toString().trim();
                // The secret is stored untrimmed so deliberate leading or trailing spaces survive,
                // while title, username, link and notes are trimmed.
                entry.secret = etSecret.getText().toString();
                entry.notes = etNotes.getText().toString().trim();
            }

            exec.execute(() -> {
                try {
                    VaultStore.upsertEntry(getApplicationContext(), entry);
                    runOnUiThread(() -> {
                        refreshList();
                        Toast.makeText(this, "✓ تم التشفير والحفظ", Toast.LENGTH_SHORT).show();
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(this, "فشل الحفظ", Toast.LENGTH_SHORT).show());
                }
            });
        };

        // The positive button is created with no listener here. Its real handler is attached after
        // show so a failed title check does not close the dialog.
        builder.setPositiveButton("حفظ وتشفير", null);
        builder.setNegativeButton("إلغاء", null);
        AlertDialog shown = builder.show();
        // getButton returns a button only after the dialog has been shown, which is why this line
        // must follow builder.show().
        shown.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onSave.onClick(shown, DialogInterface.BUTTON_POSITIVE));
    }

    private void showGeneratorDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_generator, null);
        TextView tvOut = view.findViewById(R.id.g_output);
        TextView tvLen = view.findViewById(R.id.g_len_label);
        SeekBar seek = view.findViewById(R.id.g_seek);
        CheckBox cbUp = view.findViewById(R.id.g_upper);
        CheckBox cbLow = view.findViewById(R.id.g_lower);
        CheckBox cbNum = view.findViewById(R.id.g_digits);
        CheckBox cbSym = view.findViewById(R.id.g_symbols);
        Button btnRoll = view.findViewById(R.id.g_roll);
        Button btnCopy = view.findViewById(R.id.g_copy);

        Runnable roll = () -> {
            // Length is the bar position plus 12. With a maximum of 36 the range is 12 to 48, and
            // the starting position 8 gives 20 characters.
            int len = seek.getProgress() + 12;
            String pw = VaultCrypto.generatePassword(len, cbUp.isChecked(), cbLow.isChecked(), cbNum.isChecked(), cbSym.isChecked());
            int bits = VaultCrypto.estimateEntropyBits(pw);
            tvLen.setText("الطول: " + len + " حرف (" + bits + " bit)");
            tvOut.setText(pw);
        };

        // The range and start are set before the listener is attached, so these calls do not
        // trigger a roll. The explicit roll.run below produces the first password instead.
        seek.setMax(36); seek.setProgress(8);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) { roll.run(); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });

        View.OnClickListener reroll = v -> roll.run();
        // Toggling any character class or pressing the roll button makes a fresh password with the
        // current settings.
        cbUp.setOnClickListener(reroll); cbLow.setOnClickListener(reroll); cbNum.setOnClickListener(reroll); cbSym.setOnClickListener(reroll);
        btnRoll.setOnClickListener(reroll);
        // Copies the shown password with the sensitive flag set.
        btnCopy.setOnClickListener(v -> copyToClipboard("كلمة المرور", tvOut.getText().toString(), true));
        roll.run();

        new AlertDialog.Builder(this)
                .setTitle("⚡ مولّد كلمات المرور (CSPRNG)")
                .setView(view)
                .setNegativeButton("إغلاق", null)
                .show();
    }

    private void confirmDelete(VaultEntry entry) {
        new AlertDialog.Builder(this)
                .setTitle("حذف العنصر")
                .setMessage("حذف \"" + entry.title + "\" نهائياً؟")
                .setPositiveButton("حذف", (d, w) -> exec.execute(() -> {
                    try {
                        // The delete goes by id on the worker thread, and the list refreshes only
                        // after the store call returns.
                        VaultStore.deleteEntry(getApplicationContext(), entry.id);
                        runOnUiThread(() -> { refreshList(); Toast.makeText(this, "تم الحذف", Toast.LENGTH_SHORT).show(); });
                    } catch (Exception e) {
                        runOnUiThread(() -> Toast.makeText(this, "فشل الحذف", Toast.LENGTH_SHORT).show());
                    }
                }))
                .setNegativeButton("إلغاء", null)
                .show();
    }

    private void copyToClipboard(String label, String value, boolean sensitive) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText(label, value);
        // ClipDescription.EXTRA_IS_SENSITIVE exists from API 33 and tells the system to hide the
        // clip in its copy preview. On older versions the value is copied without the flag.
        if (sensitive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(extras);
        }
        cm.setPrimaryClip(clip);
        Toast.makeText(this, "✓ تم نسخ " + label, Toast.LENGTH_SHORT).show();
    }

    private void showSyncDialog() {
        // The sync address lives under "sync_url" in these preferences. showUpdatesDialog reads
        // the same key for its LAN source.
        SharedPreferences prefs = getSharedPreferences("n7sd_vault_prefs", MODE_PRIVATE);
        String savedUrl = prefs.getString("sync_url", "http://192.168.1.252:3079");

        EditText etUrl = new EditText(this);
        etUrl.setText(savedUrl);
        etUrl.setHint("http://192.168.1.252:3079");
        etUrl.setTextDirection(View.TEXT_DIRECTION_LTR);
        // The padding is in raw pixels, so it appears smaller on dense screens.
        etUrl.setPadding(44, 30, 44, 30);

        new AlertDialog.Builder(this)
                .setTitle("🔄 مزامنة مشفّرة مع البي سي والمتصفحات")
                .setMessage("تتم مزامنة ملف التشفير AES-256-GCM فقط عبر واي فاي البيت مع تطبيق البي سي وإضافات Edge/Chrome:")
                .setView(etUrl)
                .setPositiveButton("مزامنة الآن", (d, w) -> {
                    // Trailing slashes are stripped so appending the endpoint path does not
                    // produce a double slash: a base ending in ":3079/" becomes ":3079".
                    String baseUrl = etUrl.getText().toString().trim().replaceAll("/+$", "");
                    // A blank address closes the dialog without saving or syncing.
                    if (baseUrl.isEmpty()) return;
                    prefs.edit().putString("sync_url", baseUrl).apply();
                    runLanSync(baseUrl);
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /**
     * Pulls first, then pushes. The server's copy replaces the local one only when it is strictly
     * newer and valid; otherwise the local envelope is uploaded.
     */
    private void runLanSync(String baseUrl) {
        Toast.makeText(this, "جاري المزامنة المشفّرة...", Toast.LENGTH_SHORT).show();
        exec.execute(() -> {
            try {
                Gson gson = new Gson();
                String endpoint = baseUrl + "/api/sync/vault";
                String localRaw = VaultStore.readRawEnvelope(getApplicationContext());
                // A missing or unparsable local file yields 0, so any valid remote copy with a
                // timestamp counts as newer.
                long localTs = parseUpdatedAtMs(gson, localRaw);

                HttpURLConnection getConn = (HttpURLConnection) new URL(endpoint).openConnection();
                getConn.setConnectTimeout(5000);
                getConn.setReadTimeout(7000);

                if (getConn.getResponseCode() == 200) {
                    String remoteRaw = readStream(getConn.getInputStream());
                    long remoteTs = parseUpdatedAtMs(gson, remoteRaw);
                    // Equal timestamps do not trigger a pull. The same data is pushed back
                    // instead, which leaves the server content as it was.
                    if (remoteTs > localTs && VaultCrypto.isValidEnvelopeJson(remoteRaw)) {
                        VaultStore.writeRawEnvelope(getApplicationContext(), remoteRaw);
                        // After the file is written it is reloaded, so the decrypted items in
                        // memory match the envelope just taken from the server.
                        VaultStore.reloadFromDisk(getApplicationContext());
                        runOnUiThread(() -> {
                            refreshList();
                            Toast.makeText(this, "✓ تم جلب أحدث نسخة من البي سي والمتصفحات", Toast.LENGTH_LONG).show();
                        });
                        // A successful pull ends the job without uploading.
                        return;
                    }
                }
                getConn.disconnect();

                // Reached when the GET failed, the remote copy was not newer, or it did not pass
                // validation. With no local envelope there is nothing to send, so only a connected
                // message is shown.
                if (localRaw != null) {
                    HttpURLConnection putConn = (HttpURLConnection) new URL(endpoint).openConnection();
                    putConn.setRequestMethod("PUT");
                    putConn.setConnectTimeout(5000);
                    putConn.setReadTimeout(7000);
                    putConn.setDoOutput(true);
                    putConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream os = putConn.getOutputStream()) {
                        os.write(localRaw.getBytes(StandardCharsets.UTF_8));
                    }
                    // Only status 200 counts as success. Any other code is shown to the user in
                    // the failure toast.
                    int putCode = putConn.getResponseCode();
                    putConn.disconnect();
                    runOnUiThread(() -> Toast.makeText(this, putCode == 200 ? "✓ تمت مزامنة خزنتك مع البي سي وكل المتصفحات" : "فشلت المزامنة (" + putCode + ")", Toast.LENGTH_LONG).show());
                } else {
                    runOnUiThread(() -> Toast.makeText(this, "✓ متصل بالخادم ولا توجد عناصر بعد", Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                // Timeouts, refused connections and bad addresses all land here with one message
                // about the desktop app and Wi-Fi.
                runOnUiThread(() -> Toast.makeText(this, "تعذّر الاتصال بخادم المزامنة — تأكد أن تطبيق البي سي مفتوح وعلى نفس الواي فاي", Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * يتحقق من التحديثات عبر عدة مصادر بالترتيب، مع طابع زمني في كل رابط لتجاوز الكاش.
     */
    private void showUpdatesDialog() {
        Toast.makeText(this, "جاري التحقق من التحديثات عبر safebox.example...", Toast.LENGTH_SHORT).show();
        exec.execute(() -> {
            // Preferences are read on the worker thread together with the network calls.
            SharedPreferences prefs = getSharedPreferences("n7sd_vault_prefs", MODE_PRIVATE);
            String lanBase = prefs.getString("sync_url", "http://192.168.1.252:3079");
            long ts = System.currentTimeMillis();

            // Each row is a URL plus a label. The label is shown to the user and also used below
            // to recognise the LAN reply, so the LAN label must stay identical in both places.
            String[][] sources = {
                    {PRIMARY_DOMAIN + "/version.json?t=" + ts, "safebox.example"},
                    {lanBase + "/api/sync/version?t=" + ts, "خادم البي سي المحلي"},
                    {"https://safebox-mirror.example/version.json?t=" + ts, "Cloudflare Pages"}
            };

            JsonObject remote = null;
            String matchedSource = "";
            String lastErr = "";

            // Sources are tried in order, and the first 200 reply whose JSON has a "version" field
            // wins. A non-200 status or an exception records lastErr and moves on; a 200 without
            // "version" moves on without changing lastErr.
            for (String[] src : sources) {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(src[0]).openConnection();
                    c.setInstanceFollowRedirects(true);
                    c.setConnectTimeout(7000);
                    c.setReadTimeout(7000);
                    c.setRequestProperty("User-Agent", "n7sd-vault-android/" + APP_VERSION);
                    c.setRequestProperty("Cache-Control", "no-cache");

                    int status = c.getResponseCode();
                    if (status == 200) {
                        JsonObject parsed = new Gson().fromJson(readStream(c.getInputStream()), JsonObject.class);
                        if (parsed != null && parsed.has("version")) {
                            remote = parsed;
                            matchedSource = src[1];
                            break;
                        }
                    } else {
                        lastErr = "HTTP " + status;
                    }
                } catch (Exception e) {
                    lastErr = e.getClass().getSimpleName();
                } finally {
                    // The connection is closed in finally, so each attempt is released whether it
                    // succeeded, failed or broke the loop.
                    if (c != null) c.disconnect();
                }
            }

            // Copies into final locals because the lambda posted to the UI thread can only capture
            // effectively final variables.
            final JsonObject finalRemote = remote;
            final String finalSource = matchedSource;
            final String finalErr = lastErr;

            runOnUiThread(() -> {
                if (finalRemote == null) {
                    new AlertDialog.Builder(this)
                            .setTitle("⬆ مركز التحديثات (v" + APP_VERSION + ")")
                            .setMessage("الإصدار المثبّت حالياً: v" + APP_VERSION + "\nتعذّر الوصول لخادم التحديثات (" + finalErr + ").\nتأكد من اتصال الإنترنت أو افتح رابط التحميل المباشر.")
                            .setPositiveButton("فتح safebox.example", (d, w) -> openSafeUrl(PRIMARY_DOMAIN + "/downloads/safebox.apk"))
                            .setNegativeButton("إغلاق", null)
                            .show();
                    return;
                }

                // Missing fields fall back to the installed version and build, so a reply with
                // only "version" reports no update.
                String latestVer = finalRemote.has("version") ? finalRemote.get("version").getAsString() : APP_VERSION;
                int latestBuild = finalRemote.has("build") ? finalRemote.get("build").getAsInt() : APP_BUILD;
                String notes = finalRemote.has("notesAr") ? finalRemote.get("notesAr").getAsString() : "";
                String apkUrl;
                // The LAN server answers over plain HTTP with no proof of origin, so its reply never picks the APK link
                if (!"خادم البي سي المحلي".equals(finalSource) && finalRemote.has("androidApkUrl")) {
                    apkUrl = finalRemote.get("androidApkUrl").getAsString();
                } else {
                    apkUrl = PRIMARY_DOMAIN + "/downloads/safebox.apk";
                }

                // Only the build numbers decide an update; the version string is just displayed.
                // Remote build 5 against installed 4 offers the download, while 4 against 4 offers
                // a reinstall.
                boolean hasUpdate = latestBuild > APP_BUILD;
                String msg = "المصدر: " + finalSource + "\nالإصدار الحالي: v" + APP_VERSION + "\nأحدث إصدار: v" + latestVer + "\n\n" +
                        (hasUpdate ? "🎉 يوجد تحديث جديد متاح!" : "✓ أنت تستخدم أحدث إصدار بالفعل.") +
                        (!notes.isEmpty() ? "\n\nما الجديد:\n" + notes : "");

                AlertDialog.Builder b = new AlertDialog.Builder(this)
                        .setTitle("⬆ مركز التحديثات")
                        .setMessage(msg)
                        .setNegativeButton("إغلاق", null);

                // The download button is left out when the chosen link is an empty string.
                if (!apkUrl.isEmpty()) {
                    b.setPositiveButton(hasUpdate ? "تحميل وتثبيت التحديث (APK)" : "إعادة تحميل APK", (d, w) -> {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
                    });
                }
                b.show();
            });
        });
    }

    private long parseUpdatedAtMs(Gson gson, String rawJson) {
        // Null or empty input returns 0 without attempting to parse.
        if (rawJson == null || rawJson.isEmpty()) return 0L;
        try {
            JsonObject obj = gson.fromJson(rawJson, JsonObject.class);
            if (obj != null && obj.has("updatedAt")) {
                // updatedAt must be an ISO-8601 instant such as "…T10:00:00Z". Anything
                // Instant.parse rejects falls to the catch and returns 0.
                return Instant.parse(obj.get("updatedAt").getAsString()).toEpochMilli();
            }
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Decodes as UTF-8 and adds a newline after every line, including the last, so the result ends
     * with '\n'. Callers parse it as JSON, where the extra whitespace has no effect.
     */
    private String readStream(InputStream is) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append('\n');
        }
        return sb.toString();
    }

    private void exportToUri(Uri uri) {
        // A null Uri means the save picker was cancelled.
        if (uri == null) return;
        exec.execute(() -> {
            try {
                String raw = VaultStore.readRawEnvelope(getApplicationContext());
                if (raw == null) return;
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    // The envelope is written exactly as stored, still encrypted, so the file is
                    // only readable with the master password.
                    if (os != null) os.write(raw.getBytes(StandardCharsets.UTF_8));
                }
                runOnUiThread(() -> Toast.makeText(this, "✓ تم تصدير النسخة المشفّرة (.n7vault)", Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "فشل التصدير", Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void importFromUri(Uri uri) {
        // A null Uri means the open picker was cancelled.
        if (uri == null) return;
        exec.execute(() -> {
            try {
                StringBuilder sb = new StringBuilder();
                try (InputStream is = getContentResolver().openInputStream(uri);
                     BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line).append('\n');
                }
                // The content is trimmed before validation so surrounding whitespace does not fail
                // the check.
                String raw = sb.toString().trim();
                // Validation runs before the store is touched, so an invalid file leaves the
                // current vault untouched.
                if (!VaultCrypto.isValidEnvelopeJson(raw)) throw new IllegalArgumentException("Invalid vault file");

                // The current vault is locked before its file is replaced, so decrypted data from
                // the old vault does not remain in memory. The imported vault then has to be
                // unlocked with its own master password.
                VaultStore.lock();
                VaultStore.writeRawEnvelope(getApplicationContext(), raw);
                runOnUiThread(() -> {
                    syncUiMode();
                    Toast.makeText(this, "✓ تم استيراد الخزنة — أدخل كلمة المرور لفتحها", Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "ملف .n7vault غير صالح", Toast.LENGTH_LONG).show());
            }
        });
    }
}
