/*
 * Robolectric tests for signing up, signing in and buying credits. They drive the real dialogs and
 * activities against a local stub backend and Firebase Authentication. Registration tests start
 * from the sign-in modal shown to a signed-out user and follow its link to the registration
 * dialog. The purchase test walks from the buy screen through the browser hand-off to the payment
 * deep link, with the stub deciding when the order is paid. Results are read back from toasts,
 * view text and the stored credit balance.
 */
package com.valrarix.intern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import backendstub.SkelmBackend;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

public class AccountCreditsTest extends SkelmTestSupport {

    /** The feed opens the sign-in modal for a signed-out user; its create-account link opens registration. */
    private static DialogFragment registerDialog() {
        completeOnboarding();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // show() only commits a fragment transaction, so the main looper must run before the
        // dialog can be found by its tag.
        idle();
        DialogFragment login = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AUTH_DIALOG");
        login.getView().findViewById(R.id.createAccountButton).performClick();
        // Same again for the registration dialog, which openRegister shows only after dismissing
        // the sign-in one.
        idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("REGISTER_DIALOG");
    }

    private static void type(DialogFragment dialog, int id, String text) {
        ((EditText) dialog.getView().findViewById(id)).setText(text);
    }

    /** Registration with a name, an email and matching passwords typed in. */
    private static DialogFragment filledRegisterDialog(String name, String email) {
        DialogFragment register = registerDialog();
        type(register, R.id.nameInput, name);
        type(register, R.id.emailInput, email);
        // Both password fields get the same six characters, the shortest length the check in
        // shortOrDifferentPasswordsAreRefused lets through.
        type(register, R.id.passwordInput, "secret1");
        type(register, R.id.confirmPasswordInput, "secret1");
        return register;
    }

    @Test
    public void registeringSignsInWithThreeCredits() throws Exception {
        DialogFragment register = filledRegisterDialog("Thandi", "thandi@mail.example");
        // Sign-up and credit assignment finish asynchronously, so the result is awaited through
        // the latest toast.
        register.getView().findViewById(R.id.registerButton).performClick();

        waitFor(() -> "Account created! Your balance is 3 credits.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Thandi", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        // Reading the stored balance under the new account's uid proves the credits were written,
        // not just announced in the toast.
        assertEquals(Long.valueOf(3), valueAt("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/credits/balance"));
    }

    @Test
    public void creditsThatFailedAfterTheAccountWasMadeAreAssignedWhenRegisterIsPressedAgain() throws Exception {
        DialogFragment register = filledRegisterDialog("Naledi", "naledi@mail.example");
        // The port is kept so the restarted stub listens where the already built HTTP client still
        // points.
        int port = URI.create(backend.baseUrl()).getPort();
        // With the stub down the account is still created, but assigning credits fails and the
        // dialog asks for a retry.
        backend.stop();
        register.getView().findViewById(R.id.registerButton).performClick();
        String retry = "Account created, but the credit server could not be reached. Please retry.";
        waitFor(() -> retry.equals(ShadowToast.getTextOfLatestToast()));

        backend = SkelmBackend.start(port);
        // Pressing register again must assign credits to the account that already exists, rather
        // than creating it a second time.
        register.getView().findViewById(R.id.registerButton).performClick();
        // Waits for any toast other than the retry one, so the assertion below reports whatever
        // message actually came.
        waitFor(() -> !retry.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Account created! Your balance is 3 credits.", ShadowToast.getTextOfLatestToast());
        assertEquals(Long.valueOf(3), valueAt("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/credits/balance"));
    }

    @Test
    public void shortOrDifferentPasswordsAreRefused() {
        DialogFragment register = registerDialog();
        type(register, R.id.nameInput, "Sipho");
        type(register, R.id.emailInput, "sipho@mail.example");
        // Five characters is one short of six, so the inline error lands on the password field and
        // nothing is sent.
        type(register, R.id.passwordInput, "12345");
        type(register, R.id.confirmPasswordInput, "12345");
        register.getView().findViewById(R.id.registerButton).performClick();
        assertEquals("Password must be at least 6 characters.",
                ((EditText) register.getView().findViewById(R.id.passwordInput)).getError().toString());

        type(register, R.id.passwordInput, "123456");
        // Lengths six and seven both pass the length check, so the mismatch error appears on the
        // confirm field instead.
        type(register, R.id.confirmPasswordInput, "1234567");
        register.getView().findViewById(R.id.registerButton).performClick();
        assertEquals("Passwords do not match.",
                ((EditText) register.getView().findViewById(R.id.confirmPasswordInput)).getError().toString());
        // Running the looper shows that neither click started a sign-up in the background.
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void wrongPasswordDoesNotSignIn() throws Exception {
        signedInUser("lerato@mail.example", 3);
        // The account exists but nobody is signed in, so the main screen opens the sign-in modal.
        FirebaseAuth.getInstance().signOut();
        completeOnboarding();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        DialogFragment login = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AUTH_DIALOG");
        type(login, R.id.emailInput, "lerato@mail.example");
        type(login, R.id.passwordInput, "wrong-one");
        login.getView().findViewById(R.id.loginButton).performClick();
        idle();
        // The toast is the Firebase exception message, passed through unchanged.
        assertEquals("The password is invalid or the user does not have a password.", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // The same dialog accepts a second attempt because a failed sign-in unlocks the form. This
        // step relies on the account made above having the password "secret1".
        type(login, R.id.passwordInput, "secret1");
        login.getView().findViewById(R.id.loginButton).performClick();
        idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /** Buys the 10-credit pack and returns the checkout URL the browser was sent to. */
    private static Uri buyTenCredits(FragmentActivity activity) throws Exception {
        activity.findViewById(R.id.btnBuy10).performClick();
        // Buying asks for confirmation first, and only the positive button continues to checkout.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Started activities that are not browser views are skipped. The holder lets the lambda
        // keep the matching intent.
        AtomicReference<Intent> browser = new AtomicReference<>();
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) browser.set(next);
            return browser.get() != null;
        });
        return browser.get().getData();
    }

    private static PaymentResultActivity paymentResult(String query) {
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("skelm://payment?" + query));
        return Robolectric.buildActivity(PaymentResultActivity.class, deepLink).setup().get();
    }

    private static String title(PaymentResultActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvStatusTitle)).getText().toString();
    }

    @Test
    public void purchaseStaysPendingUntilPaidThenSucceeds() throws Exception {
        String uid = signedInUser("buyer@mail.example", 3);
        // The stub is given the same starting balance, so the screen and the server agree on 3
        // before the purchase.
        FeedApiClient.getApi().assignCredits(uid, "buyer@mail.example", 3).execute();
        FragmentActivity buy = Robolectric.buildActivity(BuyCreditsActivity.class).setup().get();
        waitFor(() -> "3 credits".equals(((TextView) buy.findViewById(R.id.tvCurrentBalance)).getText().toString()));
        Uri checkout = buyTenCredits(buy);
        // The order id travels in the checkout URL and is what the deep link reports back later.
        String orderId = checkout.getQueryParameter("order_id");
        assertTrue(checkout.toString().startsWith(backend.baseUrl() + "checkout.php"));

        PaymentResultActivity pending = paymentResult("order_id=" + orderId);
        // Five polls two seconds apart, then it stays on "processing" while the order is unpaid.
        waitFor(() -> {
            // Each round advances the main looper clock by two seconds, so the scheduled polls run
            // without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return "Payment Processing".equals(title(pending));
        });

        // Payment lands after this screen has stopped polling, so a fresh deep link is opened to
        // see the new result.
        backend.markOrderPaid(orderId);
        PaymentResultActivity paid = paymentResult("order_id=" + orderId);
        waitFor(() -> "Payment Successful!".equals(title(paid)));
        // 13 is the starting 3 plus the 10-credit pack, checked both on screen and in the stored
        // balance.
        assertEquals("13 Credits", ((TextView) paid.findViewById(R.id.tvTotalBalance)).getText().toString());
        assertEquals(Long.valueOf(13), valueAt("users/" + uid + "/credits/balance"));
    }

    @Test
    public void cancelledDeepLinkShowsCancelled() {
        // Asserted right after setup with no wait, so a cancelled status is shown without waiting
        // on any backend reply.
        assertEquals("Payment Cancelled", title(paymentResult("order_id=SKM-1&status=cancelled")));
    }
}
