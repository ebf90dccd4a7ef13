/*
 * Shows vault entries as cards in a RecyclerView and picks each card's rows from the entry's
 * category and which fields are filled in. The host supplies the entries, plus the set of secret
 * values it treats as reused, through submit. Every click goes back to the host through Listener,
 * and the adapter itself never changes an entry. The adapter tracks which entries are unmasked, by
 * id; a reveal button toggles that state and then rebinds only its own row. Holder looks up the
 * card's views once, so each bind only sets text, colors, visibility and click handlers.
 */
package com.ixtebex.vault;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.Holder> {

    /**
     * Callbacks that receive every click from a card. The sensitive flag on onCopy is true for
     * passwords, note text and recovery codes, and false for the username.
     */
    public interface Listener {
        void onToggleFavorite(VaultEntry e);
        void onCopy(String label, String value, boolean sensitive);
        void onEdit(VaultEntry e);
        void onDelete(VaultEntry e);
        void onOpenUrl(String url);
    }

    /**
     * Current entries in display order, replaced as a whole by submit.
     */
    private final List<VaultEntry> items = new ArrayList<>();
    /**
     * Ids of entries whose secret is currently shown unmasked. Both reveal buttons toggle it, and
     * submit never clears it, so an entry stays revealed across refreshes as long as its id is
     * unchanged.
     */
    private final Set<String> revealed = new HashSet<>();
    /**
     * Secret strings the caller flags as reused. An entry gets a reused badge only when its secret
     * is an exact member of this set.
     */
    private final Set<String> reusedSecrets = new HashSet<>();
    private final Listener listener;

    public EntryAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Copies the contents of both arguments instead of keeping the caller's collections, and a
     * null argument leaves that collection empty. No diff is computed, so every visible row is
     * rebound.
     */
    public void submit(List<VaultEntry> next, Set<String> reused) {
        items.clear();
        if (next != null) items.addAll(next);
        reusedSecrets.clear();
        if (reused != null) reusedSecrets.addAll(reused);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_vault_entry, parent, false);
        return new Holder(v);
    }

    /**
     * Sets both the shown and hidden state of every optional row and resets handlers where rows
     * hide. Holders are recycled, so skipping this would let rows or click handlers from a
     * previously bound entry leak onto this one.
     */
    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        VaultEntry e = items.get(position);
        // A null category is treated as an account, so the entry gets the account label, color,
        // badge and layout.
        String cat = e.category == null ? "account" : e.category;
        boolean shown = revealed.contains(e.id);

        h.cat.setText(categoryLabel(cat));
        h.cat.setTextColor(ContextCompat.getColor(h.itemView.getContext(), categoryColorRes(cat)));
        h.title.setText(e.title);
        h.favBtn.setText(e.favorite ? "★" : "☆");
        h.favBtn.setTextColor(ContextCompat.getColor(h.itemView.getContext(),
                e.favorite ? R.color.vault_amber : R.color.vault_muted));
        // Each handler captures the entry bound at this moment. A later submit rebinds the holder,
        // so the handlers always act on the entry currently shown.
        h.favBtn.setOnClickListener(v -> listener.onToggleFavorite(e));

        // شارة قوة الحساب/الشبكة
        if (("account".equals(cat) || "network".equals(cat)) && e.secret != null && !e.secret.isEmpty()) {
            // Strong means the value from VaultCrypto.estimateEntropyBits is at least 65. For
            // example, 65 counts as strong and 64 as weak.
            boolean strong = VaultCrypto.estimateEntropyBits(e.secret) >= 65;
            // Reuse outranks strength for the color. A reused secret always gets the danger color,
            // while a unique one gets accent when strong and amber when weak.
            boolean reused = reusedSecrets.contains(e.secret);
            h.strengthBadge.setVisibility(View.VISIBLE);
            if (reused) {
                h.strengthBadge.setText(strong ? "• مكررة" : "• ضعيفة ومكررة");
                h.strengthBadge.setTextColor(ContextCompat.getColor(h.itemView.getContext(), R.color.vault_danger));
            } else {
                h.strengthBadge.setText(strong ? "• قوية" : "• ضعيفة");
                h.strengthBadge.setTextColor(ContextCompat.getColor(h.itemView.getContext(),
                        strong ? R.color.vault_accent : R.color.vault_amber));
            }
        } else {
            h.strengthBadge.setVisibility(View.GONE);
        }

        // رابط
        if (e.url == null || e.url.isEmpty() || "note".equals(cat)) {
            h.url.setVisibility(View.GONE);
            h.url.setOnClickListener(null);
        } else {
            h.url.setVisibility(View.VISIBLE);
            h.url.setText("↗ " + e.url);
            h.url.setTextColor(ContextCompat.getColor(h.itemView.getContext(), R.color.vault_accent_2));
            h.url.setOnClickListener(v -> listener.onOpenUrl(e.url));
        }

        // مستخدم
        if (e.username == null || e.username.isEmpty() || "note".equals(cat)) {
            h.userRow.setVisibility(View.GONE);
        } else {
            h.userRow.setVisibility(View.VISIBLE);
            h.userVal.setText(e.username);
            h.copyUser.setOnClickListener(v -> listener.onCopy("اسم المستخدم", e.username, false));
        }

        // كلمة السر / رسائل / أكواد
        if ("note".equals(cat) || "recovery".equals(cat)) {
            h.secretRow.setVisibility(View.GONE);
            h.blockWrap.setVisibility(View.VISIBLE);
            // Uses the secret first, then the notes, then an empty string. A note with an empty
            // secret and notes "abc" shows and copies "abc". When both are empty, the revealed
            // block shows a dash but copy still passes the empty string.
            String payload = (e.secret != null && !e.secret.isEmpty()) ? e.secret : (e.notes != null ? e.notes : "");
            if ("note".equals(cat)) {
                h.blockWrap.setBackgroundResource(R.drawable.bg_note_box);
                h.blockVal.setTypeface(Typeface.DEFAULT);
                h.blockVal.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
                // While hidden, the text is swapped for a fixed placeholder, so nothing about the
                // payload's content or length is shown.
                h.blockVal.setText(shown
                        ? (payload.isEmpty() ? "—" : payload)
                        : "🔒 رسالة سرية مشفّرة ومخفية — اضغط إظهار للقراءة");
                h.blockCopy.setOnClickListener(v -> listener.onCopy("الرسالة السرية", payload, true));
            } else {
                h.blockWrap.setBackgroundResource(R.drawable.bg_recovery_box);
                h.blockVal.setTypeface(Typeface.MONOSPACE);
                h.blockVal.setTextDirection(View.TEXT_DIRECTION_LTR);
                h.blockVal.setText(shown ? (payload.isEmpty() ? "—" : payload)
                        : "••••-••••   ••••-••••\n••••-••••   ••••-••••");
                h.blockCopy.setOnClickListener(v -> listener.onCopy("أكواد الاسترداد", payload, true));
            }
            h.blockReveal.setText(shown ? "إخفاء" : "إظهار");
            // Toggles the id in revealed and rebinds just this item. The position is read when the
            // click happens, not captured at bind time, because the item may have moved since
            // binding.
            h.blockReveal.setOnClickListener(v -> {
                if (revealed.contains(e.id)) revealed.remove(e.id); else revealed.add(e.id);
                notifyItemChanged(h.getBindingAdapterPosition());
            });
            // For recovery codes, the notes show under the block when present. A note keeps the
            // notes row hidden, since its notes already serve as the payload fallback.
            if ("recovery".equals(cat) && e.notes != null && !e.notes.isEmpty()) {
                h.notes.setVisibility(View.VISIBLE); h.notes.setText(e.notes);
            } else {
                h.notes.setVisibility(View.GONE);
            }
        } else {
            h.blockWrap.setVisibility(View.GONE);
            // An account or network without a secret hides the whole row, so it has no reveal or
            // copy button.
            if (e.secret == null || e.secret.isEmpty()) {
                h.secretRow.setVisibility(View.GONE);
            } else {
                h.secretRow.setVisibility(View.VISIBLE);
                // The masked form is always twelve bullets, whatever the secret's length.
                h.secretVal.setText(shown ? e.secret : "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022");
                h.revealBtn.setText(shown ? "إخفاء" : "إظهار");
                h.revealBtn.setOnClickListener(v -> {
                    if (revealed.contains(e.id)) revealed.remove(e.id); else revealed.add(e.id);
                    notifyItemChanged(h.getBindingAdapterPosition());
                });
                h.copySecret.setOnClickListener(v -> listener.onCopy("كلمة المرور", e.secret, true));
            }
            if (e.notes == null || e.notes.isEmpty()) {
                h.notes.setVisibility(View.GONE);
            } else {
                h.notes.setVisibility(View.VISIBLE);
                h.notes.setText(e.notes);
            }
        }

        // Edit and delete are wired on every bind, whatever the category.
        h.editBtn.setOnClickListener(v -> listener.onEdit(e));
        h.delBtn.setOnClickListener(v -> listener.onDelete(e));
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Any other value, including an unknown category, falls through to the account label.
     */
    private String categoryLabel(String cat) {
        if ("network".equals(cat)) return "📡 الشبكات والراوترات";
        if ("note".equals(cat)) return "✉️ رسالة سرية";
        if ("recovery".equals(cat)) return "🛡️ أكواد استرداد";
        return "🔑 الحسابات";
    }

    /**
     * Checks the categories in the same order as categoryLabel, so each card's label and color
     * always match.
     */
    private int categoryColorRes(String cat) {
        if ("network".equals(cat)) return R.color.vault_accent_2;
        if ("note".equals(cat)) return R.color.vault_purple;
        if ("recovery".equals(cat)) return R.color.vault_amber;
        return R.color.vault_accent;
    }

    /**
     * Holds the card's views, looked up once per inflated layout. Every id must exist in
     * item_vault_entry, and the final fields mean a rebind never searches the view tree again.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final TextView cat, strengthBadge, favBtn, title, url, userVal, secretVal,
                blockVal, notes;
        final Button copyUser, revealBtn, copySecret, blockReveal, blockCopy, editBtn, delBtn;
        final View userRow, secretRow, blockWrap;

        Holder(@NonNull View v) {
            super(v);
            cat = v.findViewById(R.id.item_cat);
            strengthBadge = v.findViewById(R.id.item_strength_badge);
            favBtn = v.findViewById(R.id.item_fav_btn);
            title = v.findViewById(R.id.item_title);
            url = v.findViewById(R.id.item_url);
            userRow = v.findViewById(R.id.item_user_row);
            userVal = v.findViewById(R.id.item_user_val);
            copyUser = v.findViewById(R.id.item_copy_user);
            secretRow = v.findViewById(R.id.item_secret_row);
            secretVal = v.findViewById(R.id.item_secret_val);
            revealBtn = v.findViewById(R.id.item_reveal_btn);
            copySecret = v.findViewById(R.id.item_copy_secret);
            blockWrap = v.findViewById(R.id.item_block_wrap);
            blockVal = v.findViewById(R.id.item_block_val);
            blockReveal = v.findViewById(R.id.item_block_reveal);
            blockCopy = v.findViewById(R.id.item_block_copy);
            notes = v.findViewById(R.id.item_notes);
            editBtn = v.findViewById(R.id.item_edit_btn);
            delBtn = v.findViewById(R.id.item_delete_btn);
        }
    }
}
