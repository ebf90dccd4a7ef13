/*
 * Checks what a fresh install shows on launch, and how the manifest wires autofill. With no vault
 * yet, the gate appears in create mode with its confirm field visible. The package declares
 * exactly one autofill service, guarded by the bind-autofill permission and pointing at its XML
 * config, and that service's authentication activity builds with its unlock box visible.
 */
package com.ixtebex.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class AppStartTest extends VaultTestBase {

    @Test
    public void firstLaunchShowsGateInCreateMode() {
        MainActivity a = launch();
        assertEquals(View.VISIBLE, a.findViewById(R.id.gate_container).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.vault_container).getVisibility());
        // Only create mode shows this title; unlock mode shows a different one and hides the
        // confirm wrap.
        assertEquals("أنشئ خزنتك المشفّرة", ((android.widget.TextView) a.findViewById(R.id.gate_title)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.gate_confirm_wrap).getVisibility());
    }

    @Test
    public void manifestJoinsTheAutofillParts() {
        Context ctx = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app, so autofill services from other installed
        // packages cannot change the count of one.
        Intent intent = new Intent("android.service.autofill.AutofillService").setPackage(ctx.getPackageName());
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        ServiceInfo si = found.get(0).serviceInfo;
        assertEquals(VaultAutofillService.class.getName(), si.name);
        assertEquals("android.permission.BIND_AUTOFILL_SERVICE", si.permission);
        assertEquals(R.xml.autofill_service, si.metaData.getInt("android.autofill"));

        AutofillAuthActivity auth = Robolectric.buildActivity(AutofillAuthActivity.class).setup().get();
        assertNotNull(auth.findViewById(R.id.af_unlock_btn));
        assertEquals(View.VISIBLE, auth.findViewById(R.id.af_unlock_box).getVisibility());
    }
}
