/*
 * Opens the legal-text activity in the two ways the welcome screen leads to it: a tapped link
 * view, and a link inside the disclaimer text. It then checks what the activity shows once the
 * site's answer has arrived. It borrows the polling helper from WelcomeActivityTest, which idles
 * the main looper so that network results get delivered.
 */
package com.quavitra.multichannel;

import static com.quavitra.multichannel.WelcomeActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Needs the stand-in server of stubs/ running, as `mvn test` does. */
@RunWith(RobolectricTestRunner.class)
public class TextViewActivityTest {

    /**
     * The text is returned only once tcView is non-empty, and await fails the test if that takes
     * longer than its limit.
     */
    private static String shownText(Intent intent) throws InterruptedException {
        TextView text = Robolectric.buildActivity(TextViewActivity.class, intent).setup().get().findViewById(R.id.tcView);
        await(() -> text.length() > 0);
        return text.getText().toString();
    }

    @Test
    public void legalLinksShowTheirTextsWithoutTheStyleBlock() throws Exception {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        int[] links = {R.id.tos, R.id.privacy, R.id.legal};
        String[] titles = {"Conditions générales d'utilisation", "Politique de confidentialité", "Mentions légales"};

        for (int i = 0; i < links.length; i++) {
            welcome.findViewById(links[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the activity started by its own click.
            Intent next = shadowOf(welcome).getNextStartedActivity();
            assertEquals(TextViewActivity.class.getName(), next.getComponent().getClassName());

            String shown = shownText(next);
            assertTrue(shown, shown.startsWith(titles[i]));
            // The shown text must not contain the word "color", so a style block that leaked into
            // it fails the check.
            assertFalse(shown, shown.contains("color"));
        }
    }

    @Test
    public void theCguLinkOpensTheTermsOfServices() throws Exception {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        Spanned disclaimer = (Spanned) ((TextView) welcome.findViewById(R.id.check_disclaimer)).getText();
        String link = disclaimer.getSpans(0, disclaimer.length(), URLSpan.class)[0].getURL();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

        // resolveActivity goes through the manifest's intent filters. This shows that the link's
        // URL alone routes to the legal-text activity, with no explicit intent needed.
        assertEquals(TextViewActivity.class.getName(),
                welcome.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        assertTrue(shownText(intent).startsWith("Conditions générales d'utilisation"));
    }
}
