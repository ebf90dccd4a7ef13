/*
 * Walks each window's view tree depth-first and gathers autofill targets into one ParsedFields:
 * all text password fields, the first username-like field, the first non-empty current value of
 * each, the first web domain and the activity's package. Each text node is tested as a password
 * first and only then as a username, so no node counts as both. Detection tries autofill hints,
 * then the input type class and variation, then keywords in the node's metadata.
 */
package com.ixtebex.vault;

import android.app.assist.AssistStructure;
import android.text.InputType;
import android.util.Pair;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses AssistStructure for username and password fields.
 */
public final class AutofillStructureParser {
  private AutofillStructureParser() {}

  /**
   * Strings default to empty rather than null, so callers can test isEmpty directly. usernameId
   * stays null when no username field is found.
   */
  public static final class ParsedFields {
    public AutofillId usernameId;
    public String usernameValue = "";
    public final List<AutofillId> passwordIds = new ArrayList<>();
    public String passwordValue = "";
    public String webDomain = "";
    public String packageName = "";

    /**
     * True when at least one field can be filled.
     */
    public boolean hasAnyTarget() {
      return usernameId != null || !passwordIds.isEmpty();
    }
  }

  public static ParsedFields parse(AssistStructure structure) {
    ParsedFields out = new ParsedFields();
    // A null structure yields an empty result with no targets.
    if (structure == null) return out;
    if (structure.getActivityComponent() != null) {
      out.packageName = structure.getActivityComponent().getPackageName();
    }
    int windowCount = structure.getWindowNodeCount();
    for (int i = 0; i < windowCount; i++) {
      AssistStructure.WindowNode wn = structure.getWindowNodeAt(i);
      if (wn == null || wn.getRootViewNode() == null) continue;
      traverse(wn.getRootViewNode(), out);
    }
    return out;
  }

  private static void traverse(AssistStructure.ViewNode node, ParsedFields out) {
    if (node == null) return;
    // Only the first non-empty web domain in traversal order is kept.
    if (out.webDomain.isEmpty() && node.getWebDomain() != null && !node.getWebDomain().isEmpty()) {
      out.webDomain = node.getWebDomain();
    }
    AutofillId id = node.getAutofillId();
    // Non-text nodes are never classified, whatever their labels say.
    if (id != null && node.getAutofillType() == View.AUTOFILL_TYPE_TEXT) {
      if (isPasswordNode(node)) {
        // The contains check keeps the list free of duplicates if an id is met twice.
        if (!out.passwordIds.contains(id)) out.passwordIds.add(id);
        String v = readText(node.getAutofillValue());
        if (!v.isEmpty() && out.passwordValue.isEmpty()) out.passwordValue = v;
      } else if (isUsernameNode(node)) {
        if (out.usernameId == null) out.usernameId = id;
        String v = readText(node.getAutofillValue());
        if (!v.isEmpty() && out.usernameValue.isEmpty()) out.usernameValue = v;
      }
    }
    int childCount = node.getChildCount();
    for (int i = 0; i < childCount; i++) {
      traverse(node.getChildAt(i), out);
    }
  }

  /**
   * Null or non-text values become an empty string. Text is trimmed, so whitespace-only input
   * counts as empty.
   */
  private static String readText(AutofillValue val) {
    if (val == null) return "";
    if (val.isText() && val.getTextValue() != null) {
      return val.getTextValue().toString().trim();
    }
    return "";
  }

  private static boolean isPasswordNode(AssistStructure.ViewNode node) {
    String[] hints = node.getAutofillHints();
    if (hints != null) {
      for (String h : hints) {
        if (h == null) continue;
        String low = h.toLowerCase(Locale.ROOT);
        if (low.contains("password")) return true;
      }
    }
    int inputType = node.getInputType();
    // The masks split inputType into class and variation. For example, TYPE_CLASS_TEXT with a
    // password variation passes, while TYPE_CLASS_NUMBER fails the class check.
    int variation = inputType & InputType.TYPE_MASK_VARIATION;
    int cls = inputType & InputType.TYPE_MASK_CLASS;
    if (cls == InputType.TYPE_CLASS_TEXT) {
      if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
        || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
        return true;
      }
    }
    // As a last resort, matches keywords in the lowercased metadata, including two Arabic phrases.
    String meta = collectNodeMeta(node);
    return meta.contains("password") || meta.contains("passwd") || meta.contains("كلمة المرور") || meta.contains("الرمز السري");
  }

  private static boolean isUsernameNode(AssistStructure.ViewNode node) {
    String[] hints = node.getAutofillHints();
    if (hints != null) {
      for (String h : hints) {
        if (h == null) continue;
        String low = h.toLowerCase(Locale.ROOT);
        if (low.contains("username") || low.contains("email") || low.contains("phone")) return true;
      }
    }
    int inputType = node.getInputType();
    int variation = inputType & InputType.TYPE_MASK_VARIATION;
    int cls = inputType & InputType.TYPE_MASK_CLASS;
    if (cls == InputType.TYPE_CLASS_TEXT) {
      if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
        return true;
      }
    }
    String meta = collectNodeMeta(node);
    // Search, otp and captcha words veto only this keyword step, because hints and input types
    // above have already returned true. An id such as "user_search" is rejected here.
    if (meta.contains("search") || meta.contains("otp") || meta.contains("captcha")) return false;
    return meta.contains("email") || meta.contains("user") || meta.contains("login") || meta.contains("account")
      || meta.contains("البريد") || meta.contains("المستخدم");
  }

  /**
   * Joins the id entry, hint, content description and HTML attribute values (but not attribute
   * names) with spaces, then lowercases with Locale.ROOT so the keyword checks ignore case.
   */
  private static String collectNodeMeta(AssistStructure.ViewNode node) {
    StringBuilder sb = new StringBuilder();
    if (node.getIdEntry() != null) sb.append(node.getIdEntry()).append(' ');
    if (node.getHint() != null) sb.append(node.getHint()).append(' ');
    if (node.getContentDescription() != null) sb.append(node.getContentDescription()).append(' ');
    if (node.getHtmlInfo() != null && node.getHtmlInfo().getAttributes() != null) {
      for (Pair<String, String> pair : node.getHtmlInfo().getAttributes()) {
        if (pair.second != null) sb.append(pair.second).append(' ');
      }
    }
    return sb.toString().toLowerCase(Locale.ROOT);
  }
}
