/*
 * Runs an autofill authentication flow inside one screen. The launching intent supplies a mode,
 * the target field ids and the page's domain or package. The activity unlocks the vault on a
 * single background thread, then back on the UI thread either stores the captured credentials
 * (save mode) or finds matching entries and returns a filled dataset. In pick mode with the vault
 * already unlocked, it goes straight to the picker. Every path ends with setResult and then
 * finish, so the autofill framework gets one reply per launch.
 */
package com.ixtebex.vault;

import android.content.Intent;
import android.os.Bundle;
import android.service.autofill.Dataset;
import android.service.autofill.FillResponse;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles lock screen + picker + dataset return in one flow.
 */
public final class AutofillAuthActivity extends AppCompatActivity {

  /**
   * Mode values read from EXTRA_MODE, where a missing mode counts as MODE_FILL. MODE_PICK replies
   * with a bare Dataset and the other modes with a FillResponse.
   */
  public static final String MODE_PICK = "pick";
  public static final String MODE_FILL = "fill";
  public static final String MODE_SAVE = "save";

  /**
   * Intent extra keys the launcher must use: userId and passIds carry AutofillId parcelables, and
   * the save keys carry the captured username, password and URL strings.
   */
  public static final String EXTRA_MODE = "mode";
  public static final String EXTRA_DOMAIN = "domain";
  public static final String EXTRA_PACKAGE = "pkg";
  public static final String EXTRA_USER_ID = "user_id";
  public static final String EXTRA_PASS_IDS = "pass_ids";
  public static final String EXTRA_SAVE_USER = "save_user";
  public static final String EXTRA_SAVE_PASS = "save_pass";
  public static final String EXTRA_URL = "url";

  /**
   * A single worker thread, so the unlock and a later save run one after another, never at the
   * same time.
   */
  private final ExecutorService exec = Executors.newSingleThreadExecutor();

  private String mode, domain, pkg;
  private AutofillId userId;
  private ArrayList<AutofillId> passIds;

  private LinearLayout unlockContainer, pickerContainer;
  private EditText passwordInput;
  private TextView errorView;
  private Button unlockBtn;
  private ListView pickerList;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_autofill_auth);

    mode = getIntent().getStringExtra(EXTRA_MODE);
    if (mode == null) mode = MODE_FILL;
    domain = getIntent().getStringExtra(EXTRA_DOMAIN);
    pkg = getIntent().getStringExtra(EXTRA_PACKAGE);
    userId = getIntent().getParcelableExtra(EXTRA_USER_ID);
    passIds = getIntent().getParcelableArrayListExtra(EXTRA_PASS_IDS);
    // An empty list instead of null lets the dataset builders and the generate button test isEmpty
    // without a null check.
    if (passIds == null) passIds = new ArrayList<>();

    unlockContainer = findViewById(R.id.af_unlock_box);
    pickerContainer = findViewById(R.id.af_picker_box);
    passwordInput = findViewById(R.id.af_master_input);
    errorView = findViewById(R.id.af_error);
    unlockBtn = findViewById(R.id.af_unlock_btn);
    pickerList = findViewById(R.id.af_picker_list);

    Button genBtn = findViewById(R.id.af_gen_fill_btn);
    genBtn.setOnClickListener(v -> returnGeneratedPassword());
    // The generate button fills only password fields, so it is hidden when the request carries
    // none.
    if (passIds.isEmpty()) genBtn.setVisibility(View.GONE);

    // Only pick mode may skip the password; fill and save modes always ask for it, even with the
    // vault already open. Otherwise nothing happens until the unlock button is pressed.
    if (VaultStore.isUnlocked() && MODE_PICK.equals(mode)) {
      showPicker();
    } else {
      unlockBtn.setOnClickListener(v -> attemptUnlock());
    }
  }

  private void attemptUnlock() {
    // Null text becomes an empty string, which then fails the length check below.
    String pw = passwordInput.getText() == null ? "" : passwordInput.getText().toString();
    // Passwords shorter than 6 characters are rejected without touching the vault, so a
    // 5-character entry only shows the error.
    if (pw.length() < 6) {
      errorView.setText("\u0643\u0644\u0645\u0629 \u0627\u0644\u0645\u0631\u0648\u0631 \u064a\u062c\u0628 \u0623\u0646 \u062a\u0643\u0648\u0646 6 \u0623\u062d\u0631\u0641 \u0639\u0644\u0649 \u0627\u0644\u0623\u0642\u0644");
      errorView.setVisibility(View.VISIBLE);
      return;
    }
    errorView.setVisibility(View.GONE);
    // Disabling the button stops a second tap from queuing another unlock while one is running.
    unlockBtn.setEnabled(false);
    unlockBtn.setText("\u062c\u0627\u0631\u064a \u0641\u0643 \u0627\u0644\u062a\u0634\u0641\u064a\u0631...");

    exec.execute(() -> {
      try {
        // Any exception here is treated as a wrong password, and the button is restored so the
        // user can retry.
        VaultStore.createOrUnlock(getApplicationContext(), pw);
        runOnUiThread(this::onUnlocked);
      } catch (Exception e) {
        runOnUiThread(() -> {
          unlockBtn.setEnabled(true);
          unlockBtn.setText("\u0641\u062a\u062d \u0627\u0644\u062e\u0632\u0646\u0629");
          errorView.setText("\u0643\u0644\u0645\u0629 \u0627\u0644\u0645\u0631\u0648\u0631 \u0627\u0644\u0631\u0626\u064a\u0633\u064a\u0629 \u063a\u064a\u0631 \u0635\u062d\u064a\u062d\u0629");
          errorView.setVisibility(View.VISIBLE);
        });
      }
    });
  }

  private void onUnlocked() {
    if (MODE_SAVE.equals(mode)) {
      // An empty or missing domain falls back to a fixed title.
      String title = (domain != null && !domain.isEmpty()) ? domain : "Saved Account";
      String url = getIntent().getStringExtra(EXTRA_URL);
      String u = getIntent().getStringExtra(EXTRA_SAVE_USER);
      String p = getIntent().getStringExtra(EXTRA_SAVE_PASS);
      // The write runs on the same worker thread. On failure the activity ends with
      // RESULT_CANCELED and shows no message.
      exec.execute(() -> {
        try {
          VaultStore.upsertEntry(getApplicationContext(),
            new VaultEntry(title, "account", u, url, p, "\u062d\u064f\u0641\u0638 \u062a\u0644\u0642\u0627\u0626\u064a\u0627\u064b \u0639\u0628\u0631 Autofill"));
          runOnUiThread(() -> {
            Toast.makeText(this, "\u2713 \u062a\u0645 \u0627\u0644\u062d\u0641\u0638 \u0641\u064a n7sd Vault", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
          });
        } catch (Exception e) {
          runOnUiThread(() -> { setResult(RESULT_CANCELED); finish(); });
        }
      });
      return;
    }

    // A single match in fill mode is returned at once. Zero or several matches, or pick mode, open
    // the picker; for example, two entries for one domain show the list.
    List<VaultEntry> matches = VaultStore.findMatches(domain, pkg);
    if (matches.size() == 1 && MODE_FILL.equals(mode)) {
      returnDatasetForEntry(matches.get(0));
    } else {
      showPicker();
    }
  }

  private void showPicker() {
    unlockContainer.setVisibility(View.GONE);
    pickerContainer.setVisibility(View.VISIBLE);

    // Matches come first, then every other vault item not already present by id. Entries with a
    // null id are never treated as duplicates, so they can appear twice.
    List<VaultEntry> matches = VaultStore.findMatches(domain, pkg);
    List<VaultEntry> all = VaultStore.getItems();
    List<VaultEntry> ordered = new ArrayList<>(matches);
    for (VaultEntry e : all) {
      boolean dup = false;
      for (VaultEntry m : ordered) if (e.id != null && e.id.equals(m.id)) { dup = true; break; }
      if (!dup) ordered.add(e);
    }

    List<String> labels = new ArrayList<>();
    for (VaultEntry e : ordered) {
      String sub = (e.username != null && !e.username.isEmpty()) ? " \u2014 " + e.username : "";
      labels.add("\ud83d\udee1\ufe0f " + e.title + sub);
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
      android.R.layout.simple_list_item_1, labels);
    pickerList.setAdapter(adapter);
    pickerList.setOnItemClickListener((parent, view, position, id) -> {
      // Guards against positions outside the list captured when the picker was built.
      if (position >= 0 && position < ordered.size()) {
        returnDatasetForEntry(ordered.get(position));
      }
    });
  }

  /**
   * The username goes only to userId and the secret to every password field. A value that is null
   * or empty is skipped; when nothing is left to fill, the activity ends with RESULT_CANCELED. All
   * values share one RemoteViews presentation.
   */
  private void returnDatasetForEntry(VaultEntry entry) {
    RemoteViews rv = new RemoteViews(getPackageName(), R.layout.autofill_item);
    rv.setTextViewText(R.id.af_title, "\ud83d\udee1\ufe0f " + entry.title);
    rv.setTextViewText(R.id.af_sub, entry.username != null ? entry.username : "");

    Dataset.Builder ds = new Dataset.Builder();
    boolean linked = false;
    if (userId != null && entry.username != null && !entry.username.isEmpty()) {
      ds.setValue(userId, AutofillValue.forText(entry.username), rv);
      linked = true;
    }
    if (!passIds.isEmpty() && entry.secret != null && !entry.secret.isEmpty()) {
      for (AutofillId pid : passIds) {
        ds.setValue(pid, AutofillValue.forText(entry.secret), rv);
      }
      linked = true;
    }
    if (!linked) {
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    Intent reply = new Intent();
    // Pick mode answers with the Dataset itself, and the other modes wrap it in a one-dataset
    // FillResponse, matching what the launcher expects for each mode.
    if (MODE_PICK.equals(mode)) {
      reply.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, ds.build());
    } else {
      FillResponse resp = new FillResponse.Builder().addDataset(ds.build()).build();
      reply.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, resp);
    }
    setResult(RESULT_OK, reply);
    finish();
  }

  /**
   * Puts a fresh 20-character password into every password field and leaves the username field
   * alone. The early return repeats the button-visibility rule.
   */
  private void returnGeneratedPassword() {
    if (passIds.isEmpty()) return;
    String generated = VaultCrypto.generatePassword(20, true, true, true, true);
    RemoteViews rv = new RemoteViews(getPackageName(), R.layout.autofill_item);
    rv.setTextViewText(R.id.af_title, "\u26a1 \u0643\u0644\u0645\u0629 \u0645\u0631\u0648\u0631 \u0642\u0648\u064a\u0629 \u0645\u0648\u0644\u0651\u062f\u0629");
    rv.setTextViewText(R.id.af_sub, "20 \u062d\u0631\u0641 \u0645\u0634\u0641\u0651\u0631");

    Dataset.Builder ds = new Dataset.Builder();
    for (AutofillId pid : passIds) {
      ds.setValue(pid, AutofillValue.forText(generated), rv);
    }
    Intent reply = new Intent();
    if (MODE_PICK.equals(mode)) {
      reply.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, ds.build());
    } else {
      FillResponse resp = new FillResponse.Builder().addDataset(ds.build()).build();
      reply.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, resp);
    }
    setResult(RESULT_OK, reply);
    finish();
  }
}
