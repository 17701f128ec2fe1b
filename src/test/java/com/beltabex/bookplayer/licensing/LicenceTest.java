/*
 * Checks the trial licence against a fresh install in each test: newProcess clears the app's
 * state, installedDaysAgo may backdate the install, and start launches the main activity once the
 * store has answered. Results are read from the LicenseManager singleton, the latest dialog's
 * texts, toasts, the log and a freshly built options menu. A purchase goes out as an IntentSender
 * request with code 10001, and storeScreenEnds hands the store's result back under that code. The
 * day-count test builds LicenseManager directly, and the last test works on StringCipher alone.
 */
package com.beltabex.bookplayer.licensing;

import static com.beltabex.bookplayer.licensing.LicenceRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Menu;

import com.beltabex.bookplayer.Device;
import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.prefs.DecryptException;
import com.beltabex.bookplayer.prefs.StringCipher;
import com.beltabex.bookplayer.stubs.StoreBillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

/** Issue 14: the trial licence, its dialogs and buying it through the store (which answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    @Test
    public void licenceStateIsStoredEncryptedAndKeptAcrossRestarts() throws Exception {
        newProcess();
        ActivityController<BookPlayerActivity> first = start();
        long installed = licence().getInstallDate().getTime();
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("l", 0);
        // The licence's preferences file holds nine values after the first start.
        assertEquals(9, stored.getAll().size());
        for (Object value : stored.getAll().values())
            assertFalse(value.toString(), value.toString().matches(".*(" + installed + "|\\$4\\.99|45_).*"));
        first.pause().stop().destroy();

        newProcess();
        BookPlayerActivity again = start().get();
        // The second start decrypts the same install date instead of recording a new one.
        assertEquals(installed, licence().getInstallDate().getTime());
        // The welcome fragment appears only on the first start of an install.
        assertNull("welcome only on the first start", again.getFragmentManager().findFragmentByTag("welcomeScreen"));
    }

    @Test
    public void firstStartWelcomesWithTheTrialDaysAndTheStorePrice() {
        newProcess();
        BookPlayerActivity activity = start().get();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("welcomeScreen"));
        assertTrue(dialogText(), dialogText().startsWith("Welcome|Welcome to Book Player!\n\n"
                + "You can use every function free for 45 days."));
        assertTrue(dialogText(), dialogText().contains("which costs $4.99."));
        assertFalse(licence().expired);
    }

    @Test
    public void tenDaysLeftWarnsOnceAndItsBuyNowOpensTheStore() throws Exception {
        newProcess();
        // At 35.5 days, 45 minus 35.5 is 9.5, which the dialog counts up to 10 whole days.
        installedDaysAgo(35.5);
        ActivityController<BookPlayerActivity> first = start();
        assertTrue(dialogText(), dialogText().startsWith("Welcome|10 days are left in the trial period.\n"
                + "You can buy the full version for $4.99.|"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(10001, shadowOf(first.get()).getLastIntentSenderRequest().requestCode);
        first.pause().stop().destroy();

        newProcess();
        BookPlayerActivity again = start().get();
        // The ten-days warning is not shown again on the next start.
        assertNull(again.getFragmentManager().findFragmentByTag("daysToExpireDialog"));
    }

    @Test
    public void buyingEndsUnpaidAndAPurchaseNotSignedWithTheAppsKeyIsRefused() throws Exception {
        newProcess();
        BookPlayerActivity activity = start().get();
        assertEquals("Buy $4.99", buyItemTitle(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_buy);
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // The first purchase ends unpaid, so the licence is not granted.
        storeScreenEnds(activity);
        assertFalse(licence().isLicensed());

        // Bought again: the store reports license_full with this flow's payload, signed by another key.
        shadowOf(activity).clickMenuItem(R.id.menu_buy);
        // Sending the request starts the store's activity, whose intent carries the payload
        // generated for this purchase flow.
        shadowOf(activity).getLastIntentSenderRequest().send();
        String payload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getStringExtra("developerPayload");
        String purchase = new JSONObject().put("orderId", "1").put("productId", "license_full")
                .put("purchaseState", 0).put("developerPayload", payload).toString();
        // A freshly generated RSA key, so the signature cannot match the app's own key even though
        // the payload matches.
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(2048);
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.generateKeyPair().getPrivate());
        signature.update(purchase.getBytes("UTF-8"));
        StoreBillingService.reportPurchase(purchase, Base64.getEncoder().encodeToString(signature.sign()));
        storeScreenEnds(activity);

        assertFalse(licence().isLicensed());
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("IabManager");
        assertTrue(log.get(log.size() - 1).msg.contains("-1003:Purchase signature verification failed"));
        // The refused purchase shows no purchased toast and the buy item stays in the menu.
        assertNotEquals(activity.getString(R.string.license_purchased), ShadowToast.getTextOfLatestToast());
        assertEquals("Buy $4.99", buyItemTitle(activity));
    }

    @Test
    public void withoutTheStoresBillingBuyingIsNotPossible() {
        newProcess();
        // Without the install step the device has no billing service, so buying is refused with a
        // toast.
        BookPlayerActivity activity = start(false).get();
        shadowOf(activity).clickMenuItem(R.id.menu_buy);
        assertEquals(activity.getString(R.string.purchase_not_possible), ShadowToast.getTextOfLatestToast());
        assertFalse(licence().isLicensed());
    }

    @Test
    public void afterFortyFiveDaysItIsTheBasicVersionWithGotoLocked() throws Exception {
        newProcess();
        // 46 is more than 45 days, so the trial has run out at startup.
        installedDaysAgo(46);
        BookPlayerActivity activity = start().get();
        assertTrue(licence().expired);

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        Device.idle();
        assertTrue(dialogText(), dialogText().contains("\n\nBasic version: the trial period has expired.\n\n"));

        // The long press is refused with a toast and opens no bookmark action dialog.
        activity.showBookmarkActions(0); // a bookmark's long press
        assertEquals("The trial period has expired. Goto is available in the full version only.",
                ShadowToast.getTextOfLatestToast());
        assertNull(activity.getFragmentManager().findFragmentByTag("bookmarkAction"));
    }

    @Test
    public void daysRemainingCountWholeDaysAndTheTrialExpiresAfterFortyFive() throws Exception {
        newProcess();
        // Launched directly rather than through start(), since this test builds LicenseManager
        // itself.
        BookPlayerActivity activity = Device.launch().get();
        double[] daysAgo = {0.5, 35.5, 44.9, 45.1, 50};
        int[] remaining = {45, 10, 1, 0, -5};
        // 0.5, 35.5, 44.9, 45.1 and 50 days give 45, 10, 1, 0 and -5: each matches 45 minus the
        // days elapsed, rounded up to a whole day.
        for (int i = 0; i < daysAgo.length; i++) {
            installedDaysAgo(daysAgo[i]);
            // Clears the singleton so that getInstance reads the install date written just above.
            LicenseManager.instance = null;
            LicenseManager licence = LicenseManager.getInstance(activity);
            // expired is refreshed only by this call, so it runs before the checks.
            licence.updateExpired();
            assertEquals(remaining[i], licence.daysRemaining());
            // Expired only after more than 45 days: 45.1 days is expired although 0 whole days are
            // still counted.
            assertEquals(daysAgo[i] > 45, licence.expired);
        }
    }

    @Test
    public void cipherReadsBackOnlyWhatItsOwnKeyWrote() throws Exception {
        StringCipher cipher = new StringCipher(new byte[20], "com.beltabex.bookplayer", "device1");
        String stored = cipher.encrypt("1790000000000_x!z", "irehkre;djf");
        assertFalse(stored.contains("1790000000000"));
        assertEquals("1790000000000_x!z", cipher.decrypt(stored, "irehkre;djf"));
        // Encrypting the same text again gives different output, so two stored copies cannot be
        // matched.
        assertNotEquals(stored, cipher.encrypt("1790000000000_x!z", "irehkre;djf"));

        StringCipher otherDevice = new StringCipher(new byte[20], "com.beltabex.bookplayer", "device2");
        // A wrong password and a plain text that was never encrypted both raise DecryptException.
        for (String[] refused : new String[][] {{stored, "other"}, {"1790000000000_x!z", "irehkre;djf"}})
            assertThrows(DecryptException.class, () -> cipher.decrypt(refused[0], refused[1]));
        // The same key and password with another device id cannot read the value either.
        assertThrows(DecryptException.class, () -> otherDevice.decrypt(stored, "irehkre;djf"));
    }

    /** The store's purchase screen ends with its result, handed to the activity that opened it. */
    static void storeScreenEnds(BookPlayerActivity activity) {
        // Delivers the store screen's result as if the store activity had returned to this
        // activity under request code 10001.
        shadowOf(activity).internalCallDispatchActivityResult(null, 10001,
                StoreBillingService.purchaseScreenResultCode(), StoreBillingService.purchaseScreenResultData());
        Device.idle();
    }

    static String buyItemTitle(BookPlayerActivity activity) {
        // A fresh menu is created and prepared on each call, so the buy item's title reflects the
        // current licence; null means no buy item.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_buy) == null ? null : menu.findItem(R.id.menu_buy).getTitle().toString();
    }
}
