/*
 * Answers Android autofill fill and save requests by parsing the newest screen structure with
 * AutofillStructureParser and branching on whether VaultStore is unlocked. When the vault is
 * locked, the whole fill response is gated behind AutofillAuthActivity. When it is unlocked, the
 * response offers matching credentials, a generated password and a picker entry, then attaches
 * SaveInfo so the system later offers to save typed passwords. Save requests either write a
 * VaultEntry on a background thread or pass the typed values to AutofillAuthActivity through an
 * IntentSender. Every PendingIntent takes a fresh code from a shared static counter, so
 * FLAG_UPDATE_CURRENT never overwrites the extras of an earlier request's intent.
 */
package com.ixtebex.vault;

import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.Intent;
import android.content.IntentSender;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Core Autofill Service: overrides onFillRequest and onSaveRequest
 * for inter-app and web domain population.
 */
public final class VaultAutofillService extends AutofillService {

    /**
     * A single worker thread means background saves run one at a time, in the order they were
     * submitted, off the main thread; being static, it is shared by every service instance.
     */
    private static final ExecutorService IO_EXEC = Executors.newSingleThreadExecutor();
    /**
     * Pre-incremented before each use, so the first PendingIntent gets code 1001, the next 1002,
     * and so on.
     */
    private static int reqCodeCounter = 1000;

    @Override
    public void onFillRequest(FillRequest request, CancellationSignal cancellationSignal, FillCallback callback) {
        // The system returns one context per screen in the session, oldest first.
        List<FillContext> contexts = request.getFillContexts();
        // Passing null to onSuccess tells the system there is nothing to offer.
        if (contexts == null || contexts.isEmpty()) {
            callback.onSuccess(null);
            return;
        }

        // Only the last context, the screen currently shown, is parsed.
        AssistStructure structure = contexts.get(contexts.size() - 1).getStructure();
        AutofillStructureParser.ParsedFields parsed = AutofillStructureParser.parse(structure);

        // With no field found to fill there is nothing to attach datasets to, so no response is
        // sent.
        if (!parsed.hasAnyTarget()) {
            callback.onSuccess(null);
            return;
        }

        // Never offer autofill inside this app itself
        if (getPackageName().equals(parsed.packageName)) {
            callback.onSuccess(null);
            return;
        }

        // Whatever buildFillResponse returns is passed straight to the callback; this method never
        // calls onFailure.
        callback.onSuccess(buildFillResponse(parsed));
    }

    /**
     * Builds either a locked response gated by authentication or an unlocked response with
     * datasets, and in both cases adds SaveInfo when a password field exists.
     */
    private FillResponse buildFillResponse(AutofillStructureParser.ParsedFields parsed) {
        FillResponse.Builder responseBuilder = new FillResponse.Builder();
        // Holds the username id first and then every password id; both the authentication prompt
        // and the picker are attached to exactly these fields.
        List<AutofillId> allIds = collectAllIds(parsed);

        // If the vault is locked, require authentication for the whole response
        if (!VaultStore.isUnlocked()) {
            Intent intent = new Intent(this, AutofillAuthActivity.class);
            intent.putExtra(AutofillAuthActivity.EXTRA_MODE, AutofillAuthActivity.MODE_FILL);
            intent.putExtra(AutofillAuthActivity.EXTRA_DOMAIN, parsed.webDomain);
            intent.putExtra(AutofillAuthActivity.EXTRA_PACKAGE, parsed.packageName);
            if (parsed.usernameId != null) intent.putExtra(AutofillAuthActivity.EXTRA_USER_ID, parsed.usernameId);
            // The list is copied because putParcelableArrayListExtra requires an ArrayList.
            intent.putParcelableArrayListExtra(AutofillAuthActivity.EXTRA_PASS_IDS, new ArrayList<>(parsed.passwordIds));

            // FLAG_MUTABLE lets the system add its own extras to the intent when it launches the
            // activity.
            PendingIntent pi = PendingIntent.getActivity(
                    this, ++reqCodeCounter, intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );

            RemoteViews pres = makePresentation("🔐 فتح n7sd Vault", "اضغط للتعبئة التلقائية أو توليد كلمة مرور");
            // Each of the listed fields shows only this single prompt; the actual values come from
            // the activity once the user authenticates.
            responseBuilder.setAuthentication(allIds.toArray(new AutofillId[0]), pi.getIntentSender(), pres);
        } else {
            // Find direct domain/package matches immediately
            List<VaultEntry> matches = VaultStore.findMatches(parsed.webDomain, parsed.packageName);
            // Counts matched and generated datasets; when it stays 0, the picker is forced so the
            // user still sees at least one entry.
            int datasetsAdded = 0;

            for (VaultEntry match : matches) {
                // Null means the entry had neither a username for a username field nor a secret
                // for the password fields, so it is skipped.
                Dataset ds = buildCredentialDataset(match, parsed);
                if (ds != null) {
                    responseBuilder.addDataset(ds);
                    datasetsAdded++;
                }
            }

            // Add password generator helper button
            if (!parsed.passwordIds.isEmpty()) {
                // A new 20-character password is made for every fill request and put into every
                // password field, so a password field and its confirm field get the same value.
                String genPass = VaultCrypto.generatePassword(20, true, true, true, true);
                Dataset.Builder genDs = new Dataset.Builder();
                RemoteViews genPres = makePresentation("⚡ توليد وتعبئة كلمة مرور قوية", "20 حرف مشفّر (CSPRNG)");
                for (AutofillId pid : parsed.passwordIds) {
                    genDs.setValue(pid, AutofillValue.forText(genPass), genPres);
                }
                responseBuilder.addDataset(genDs.build());
                datasetsAdded++;
            }

            // Picker over all vault entries
            if (VaultStore.getItems().size() > matches.size() || datasetsAdded == 0) {
                Intent pickerIntent = new Intent(this, AutofillAuthActivity.class);
                pickerIntent.putExtra(AutofillAuthActivity.EXTRA_MODE, AutofillAuthActivity.MODE_PICK);
                pickerIntent.putExtra(AutofillAuthActivity.EXTRA_DOMAIN, parsed.webDomain);
                pickerIntent.putExtra(AutofillAuthActivity.EXTRA_PACKAGE, parsed.packageName);
                if (parsed.usernameId != null) pickerIntent.putExtra(AutofillAuthActivity.EXTRA_USER_ID, parsed.usernameId);
                pickerIntent.putParcelableArrayListExtra(AutofillAuthActivity.EXTRA_PASS_IDS, new ArrayList<>(parsed.passwordIds));

                PendingIntent pickerPi = PendingIntent.getActivity(
                        this, ++reqCodeCounter, pickerIntent,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );

                RemoteViews pickPres = makePresentation("🔍 اختيار من خزنة n7sd Vault", "عرض جميع الحسابات المحفوظة");
                Dataset.Builder pickDs = new Dataset.Builder();
                // Picking this dataset launches the picker activity instead of filling, so the
                // values are supplied by that activity.
                pickDs.setAuthentication(pickerPi.getIntentSender());
                for (AutofillId id : allIds) {
                    // A null value places the picker prompt on each field without filling anything
                    // until authentication completes.
                    pickDs.setValue(id, null, pickPres);
                }
                responseBuilder.addDataset(pickDs.build());
            }
        }

        // Save hook integration
        if (!parsed.passwordIds.isEmpty()) {
            // Username and password data types are declared together only when a username field
            // was found.
            int saveType = (parsed.usernameId != null)
                    ? SaveInfo.SAVE_DATA_TYPE_USERNAME | SaveInfo.SAVE_DATA_TYPE_PASSWORD
                    : SaveInfo.SAVE_DATA_TYPE_PASSWORD;

            // Only the first password field is required; the system offers to save once the
            // required fields hold values.
            AutofillId[] requiredArr = (parsed.usernameId != null)
                    ? new AutofillId[]{parsed.usernameId, parsed.passwordIds.get(0)}
                    : new AutofillId[]{parsed.passwordIds.get(0)};

            SaveInfo saveInfo = new SaveInfo.Builder(saveType, requiredArr).build();
            responseBuilder.setSaveInfo(saveInfo);
        }

        return responseBuilder.build();
    }

    /**
     * Returns a dataset that fills the username field and every password field from the entry, or
     * null when neither can be filled.
     */
    public Dataset buildCredentialDataset(VaultEntry entry, AutofillStructureParser.ParsedFields parsed) {
        // The subtitle uses the username, then the URL, and only then a fixed label.
        String sub = (entry.username != null && !entry.username.isEmpty()) ? entry.username : (entry.url != null ? entry.url : "n7sd Vault");
        RemoteViews pres = makePresentation("🛡️ " + entry.title, sub);
        Dataset.Builder dsBuilder = new Dataset.Builder();
        boolean linked = false;

        if (parsed.usernameId != null && entry.username != null && !entry.username.isEmpty()) {
            dsBuilder.setValue(parsed.usernameId, AutofillValue.forText(entry.username), pres);
            linked = true;
        }
        if (!parsed.passwordIds.isEmpty() && entry.secret != null && !entry.secret.isEmpty()) {
            for (AutofillId pid : parsed.passwordIds) {
                dsBuilder.setValue(pid, AutofillValue.forText(entry.secret), pres);
            }
            linked = true;
        }

        return linked ? dsBuilder.build() : null;
    }

    private List<AutofillId> collectAllIds(AutofillStructureParser.ParsedFields parsed) {
        List<AutofillId> ids = new ArrayList<>();
        if (parsed.usernameId != null) ids.add(parsed.usernameId);
        ids.addAll(parsed.passwordIds);
        return ids;
    }

    /**
     * Every prompt uses the autofill_item layout, with the title in af_title and the subtitle in
     * af_sub.
     */
    private RemoteViews makePresentation(String title, String subtitle) {
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.autofill_item);
        rv.setTextViewText(R.id.af_title, title);
        rv.setTextViewText(R.id.af_sub, subtitle);
        return rv;
    }

    /**
     * Reparses the submitted screen and either stores the credential at once or defers to the
     * authentication activity, depending on whether the vault is unlocked.
     */
    @Override
    public void onSaveRequest(SaveRequest request, SaveCallback callback) {
        List<FillContext> contexts = request.getFillContexts();
        if (contexts == null || contexts.isEmpty()) {
            callback.onSuccess();
            return;
        }

        AssistStructure structure = contexts.get(contexts.size() - 1).getStructure();
        AutofillStructureParser.ParsedFields parsed = AutofillStructureParser.parse(structure);

        // There is nothing to store without a password, so success is reported and nothing is
        // saved.
        if (parsed.passwordValue.isEmpty()) {
            callback.onSuccess();
            return;
        }

        // A web domain is preferred over the package name for the entry title.
        String label = !parsed.webDomain.isEmpty() ? parsed.webDomain : parsed.packageName;
        boolean isLocalIp = parsed.webDomain.matches("^(192\\.168\\.|10\\.|172\\.(1[6-9]|2\\d|3[01])\\.|127\\.|localhost).*");
        String url = !parsed.webDomain.isEmpty() ? (isLocalIp ? "http://" : "https://") + parsed.webDomain : parsed.packageName;
        String cat = isLocalIp ? "network" : "account";

        if (VaultStore.isUnlocked()) {
            // Vault is open: store the entry directly in the background
            IO_EXEC.execute(() -> {
                try {
                    VaultEntry newEntry = new VaultEntry(
                            label,
                            cat,
                            parsed.usernameValue,
                            url,
                            parsed.passwordValue,
                            "حُفظ تلقائياً عبر Android Autofill"
                    );
                    VaultStore.upsertEntry(getApplicationContext(), newEntry);
                    // Toast must run on the main thread, and this code runs on the executor
                    // thread.
                    new Handler(Looper.getMainLooper()).post(() ->
                            Toast.makeText(getApplicationContext(), "✓ تم التشفير والحفظ في n7sd Vault", Toast.LENGTH_SHORT).show()
                    );
                } catch (Exception e) {
                    // The system already heard success, so the user is told here that nothing was stored
                    new Handler(Looper.getMainLooper()).post(() ->
                            Toast.makeText(getApplicationContext(), "فشل الحفظ في n7sd Vault", Toast.LENGTH_SHORT).show()
                    );
                }
            });
            // Success is reported at once, before the background write has finished.
            callback.onSuccess();
        } else {
            // If closed, ask the user to authenticate via activity proxy
            Intent authIntent = new Intent(this, AutofillAuthActivity.class);
            authIntent.putExtra(AutofillAuthActivity.EXTRA_MODE, AutofillAuthActivity.MODE_SAVE);
            authIntent.putExtra(AutofillAuthActivity.EXTRA_DOMAIN, label);
            authIntent.putExtra(AutofillAuthActivity.EXTRA_URL, url);
            authIntent.putExtra(AutofillAuthActivity.EXTRA_SAVE_USER, parsed.usernameValue);
            authIntent.putExtra(AutofillAuthActivity.EXTRA_SAVE_PASS, parsed.passwordValue);

            PendingIntent pi = PendingIntent.getActivity(
                    this, ++reqCodeCounter, authIntent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );

            // Handing back an IntentSender makes the system launch the activity, which receives
            // the typed username and password in its extras.
            callback.onSuccess(pi.getIntentSender());
        }
    }
}
