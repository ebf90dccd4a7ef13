/*
 * Holds one stored credential. The full constructor gives it a random UUID id and the current
 * time, turns a null category into account and other nulls into empty strings, and leaves title as
 * passed. The no-argument constructor leaves every field at its default, which is the form Gson
 * fills in when it reads a payload.
 */
package com.ixtebex.vault;

import java.util.UUID;

/**
 * Single vault record entry.
 */
public final class VaultEntry {
    public String id;
    public String title;
    public String category; // e.g. 'account' | 'network'
    public String username;
    public String url;
    public String secret; // Plaintext password / key
    public String notes;
    public boolean favorite;
    public long updatedAt;

    public VaultEntry() {}

    public VaultEntry(String title, String category, String username, String url, String secret, String notes) {
        this.id = UUID.randomUUID().toString();
        this.title = title;
        this.category = category != null ? category : "account";
        this.username = username != null ? username : "";
        this.url = url != null ? url : "";
        this.secret = secret != null ? secret : "";
        this.notes = notes != null ? notes : "";
        this.favorite = false;
        this.updatedAt = System.currentTimeMillis();
    }
}
