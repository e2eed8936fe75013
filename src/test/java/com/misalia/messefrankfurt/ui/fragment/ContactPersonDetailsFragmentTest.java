/*
 * Drives the app from the exhibitor list to two contact persons of one exhibitor, then checks the
 * rows shown and the intents their taps send. The exhibitor data comes from a local FairServer
 * with one contact's image removed. Dialer, mail and chooser apps are registered through
 * ExhibitorSteps.install before the start, so the taps have apps to resolve to. The mail case runs
 * twice. With only plain send apps the mail goes through a chooser; once an app for mailto links
 * is added, that app takes the link directly.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.SampleData;
import com.misalia.messefrankfurt.server.FairServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** an exhibitor's contact person, with dial and mail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactPersonDetailsFragmentTest
{
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    @Test
    public void aContactPersonIsDialledAndMailed() throws Exception
    {
        // Jonas Peltier without a picture
        String exhibitors = SampleData.read("apparel2027/exhibitors.json");
        // The image line right after the press contact's e-mail is cut out, so that contact has no
        // picture. The assertion below makes sure the text is really there; otherwise the replace
        // would change nothing and the later screenshot would still have an image.
        String picture = "\"email\": \"press@quillbrook.example.com\",\n        \"image\": \"{server}/files/images/contact.png\"";
        assertTrue(exhibitors.contains(picture));
        host = new AppHost(new FairServer(AppHost.dataWith("apparel2027/exhibitors.json",
                exhibitors.replace(picture, "\"email\": \"press@quillbrook.example.com\""))));
        // Declares the telephony feature so the device counts as able to place calls.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ExhibitorSteps.install("org.example.dialer", Intent.ACTION_DIAL, "tel", null);
        // A mail app that takes only plain sends, not mailto links
        ExhibitorSteps.install("org.example.mail", Intent.ACTION_SEND, null, "message/rfc822");
        // The system's app chooser
        ExhibitorSteps.install("org.example.system", Intent.ACTION_CHOOSER, null, null);
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        steps.openList();
        steps.tap("Quillbrook Knitwear");
        steps.tap("Lena Hartwig");
        assertTrue(steps.fragment() instanceof ContactPersonDetailsFragment);
        host.screenshot("contact_person");
        ExhibitorDetailsFragmentTest.assertBarAboveContent(host, steps.fragment().getView(), "Lena Hartwig");
        // The rows come in screen order: name, department and role, then each label followed by
        // its value.
        assertEquals(Arrays.asList("Lena Hartwig", "Sales", "Head of Sales", "Phone", "+1 202 555 0112", "Mobile", "+1 202 555 0113",
                "E-mail", "lena.hartwig@quillbrook.example.com"), steps.texts());

        // Each number becomes a tel: URI, with its spaces kept as shown.
        steps.tap("+1 202 555 0112");
        Intent dial = steps.sent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1 202 555 0112", dial.getDataString());
        steps.tap("+1 202 555 0113");
        assertEquals("tel:+1 202 555 0113", steps.sent().getDataString());

        // Without an app for mailto links the mail goes to a chooser of plain mail apps
        steps.tap("lena.hartwig@quillbrook.example.com");
        Intent chooser = steps.sent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"mailto:lena.hartwig@quillbrook.example.com", ""}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Once an app takes mailto links, the same tap sends the link itself and no chooser
        // appears.
        ExhibitorSteps.install("org.example.mailto", Intent.ACTION_SENDTO, "mailto", null);
        steps.tap("lena.hartwig@quillbrook.example.com");
        assertEquals("mailto:lena.hartwig@quillbrook.example.com", steps.sent().getDataString());

        // A contact without a mobile number has no such row
        steps.main.onBackPressed();
        steps.tap("Jonas Peltier");
        assertFalse(steps.main.findViewById(R.id.contactMobileLayout).isShown());
        host.screenshot("contact_person_without_image");
        ExhibitorDetailsFragmentTest.assertBarAboveContent(host, steps.fragment().getView(), "Jonas Peltier");
    }
}
