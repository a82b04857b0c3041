/*
 * Shows a registration dialog that checks the name, email and passwords, creates a Firebase
 * Authentication account and sets its display name. It then asks the backend through FeedApi to
 * assign starting credits and writes the returned balance under users/<uid>/credits in the
 * Realtime Database. The steps run as nested asynchronous callbacks: registerUser starts the
 * chain, requestInitialCredits and saveCreditsToFirebase continue it, and every end point calls
 * finishLoading so the form is enabled again. The requestInProgress flag and setLoading together
 * block a second submission while a chain is running. Each callback checks isAdded first, so
 * nothing touches the views or context once the dialog has been removed.
 */
package com.valrarix.intern;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterDialogFragment extends DialogFragment {

    /**
     * Credit amount sent to assignCredits for every new account; the balance that is stored is
     * whatever the server returns, not this value.
     */
    private static final int INITIAL_CREDITS = 3;

    private FirebaseAuth firebaseAuth;
    private DatabaseReference databaseReference;
    private FeedApi feedApi;

    private EditText nameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private Button registerButton;
    private TextView backToLoginButton;

    /**
     * Set when a registration chain starts and cleared only by finishLoading, so taps on the
     * register button during the chain return at once.
     */
    private boolean requestInProgress = false;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.dialog_register, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        firebaseAuth = FirebaseAuth.getInstance();
        databaseReference = FirebaseDatabase.getInstance().getReference();

        nameInput = view.findViewById(R.id.nameInput);
        emailInput = view.findViewById(R.id.emailInput);
        passwordInput = view.findViewById(R.id.passwordInput);
        confirmPasswordInput = view.findViewById(R.id.confirmPasswordInput);
        registerButton = view.findViewById(R.id.registerButton);
        backToLoginButton = view.findViewById(R.id.backToLoginButton);

        // requestInitialCredits relies on this field, so registration can only start after
        // onViewCreated has run.
        feedApi = ApiClient.getClient().create(FeedApi.class);

        registerButton.setOnClickListener(v -> registerUser());
        backToLoginButton.setOnClickListener(v -> openLogin());
    }

    private void registerUser() {
        // Guards against double taps; the flag stays true until some callback reaches
        // finishLoading.
        if (requestInProgress) return;

        // Name and email are trimmed but the passwords are not, so leading or trailing spaces
        // count as password characters; " abc12" has length 6 and passes the length check below.
        String name = nameInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        // Checks run in form order and stop at the first failure, so each tap marks only one field
        // with an error and moves focus to it.
        if (name.isEmpty()) {
            nameInput.setError("Enter your name.");
            nameInput.requestFocus();
            return;
        }

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError("Enter a valid email address.");
            emailInput.requestFocus();
            return;
        }

        // A password of five characters or fewer is rejected here and never reaches Firebase.
        if (password.length() < 6) {
            passwordInput.setError("Password must be at least 6 characters.");
            passwordInput.requestFocus();
            return;
        }

        if (confirmPassword.isEmpty() || !password.equals(confirmPassword)) {
            confirmPasswordInput.setError("Passwords do not match.");
            confirmPasswordInput.requestFocus();
            return;
        }

        // Loading starts only after every check passes, so a failed check leaves the form enabled
        // and the flag clear.
        requestInProgress = true;
        setLoading(true);

        // The account of an earlier try whose credits failed: only the credits are asked for again.
        FirebaseUser createdUser = firebaseAuth.getCurrentUser();
        if (createdUser != null && email.equalsIgnoreCase(createdUser.getEmail())) {
            requestInitialCredits(createdUser, email);
            return;
        }

        // On success Firebase also signs the new user in, which is why getCurrentUser is read
        // inside the callback.
        firebaseAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(task -> {
                    if (!isAdded()) return;

                    if (!task.isSuccessful()) {
                        finishLoading();
                        // Falls back to a fixed text when Firebase supplies no exception.
                        showMessage(task.getException() == null
                                ? "Could not create account."
                                : task.getException().getMessage());
                        return;
                    }

                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user == null) {
                        finishLoading();
                        showMessage("Account created, but the session could not be loaded.");
                        return;
                    }

                    UserProfileChangeRequest profileUpdate =
                            new UserProfileChangeRequest.Builder()
                                    .setDisplayName(name)
                                    .build();

                    // Credits are requested whether or not the profile update succeeded;
                    // profileTask is never inspected, so a failed name change does not stop
                    // registration.
                    user.updateProfile(profileUpdate)
                            .addOnCompleteListener(profileTask -> requestInitialCredits(user, email));
                });
    }

    /**
     * Calls assignCredits with the user's uid and email. A valid answer passes the returned
     * balance to saveCreditsToFirebase; anything else ends loading and shows the server's message
     * or a retry hint. The account already exists at this point, so tapping again with the same
     * email comes straight back here through the signed-in branch of registerUser.
     */
    private void requestInitialCredits(FirebaseUser user, String email) {
        feedApi.assignCredits(user.getUid(), email, INITIAL_CREDITS)
                .enqueue(new Callback<CreditResponse>() {
                    @Override
                    public void onResponse(
                            Call<CreditResponse> call,
                            Response<CreditResponse> response
                    ) {
                        if (!isAdded()) return;

                        CreditResponse body = response.body();
                        // A balance of zero is accepted; a negative balance, success set to false
                        // or an empty body all count as failure.
                        if (response.isSuccessful() && body != null && body.success && body.credits >= 0) {
                            saveCreditsToFirebase(user.getUid(), body.credits);
                            return;
                        }

                        finishLoading();
                        showMessage(
                                body != null && body.message != null
                                        ? body.message
                                        : "Account created, but credits could not be initialised. Please retry."
                        );
                    }

                    @Override
                    public void onFailure(Call<CreditResponse> call, Throwable throwable) {
                        if (!isAdded()) return;
                        finishLoading();
                        showMessage("Account created, but the credit server could not be reached. Please retry.");
                    }
                });
    }

    /**
     * updateChildren writes only balance and updatedAt, leaving any other keys under
     * users/<uid>/credits untouched. The dialog is dismissed only when the write succeeds; on
     * failure it stays open with the form enabled again.
     */
    private void saveCreditsToFirebase(String uid, int balance) {
        DatabaseReference creditRef = databaseReference
                .child("users")
                .child(uid)
                .child("credits");

        Map<String, Object> creditData = new HashMap<>();
        creditData.put("balance", balance);
        // Timestamp is the device clock in milliseconds since the epoch.
        creditData.put("updatedAt", System.currentTimeMillis());

        creditRef.updateChildren(creditData).addOnCompleteListener(task -> {
            if (!isAdded()) return;

            // Loading ends before the outcome is checked, so both branches enable the form again
            // and clear the flag.
            finishLoading();

            if (!task.isSuccessful()) {
                showMessage("Your account was created, but the credit balance could not be saved to Firebase.");
                return;
            }

            showMessage("Account created! Your balance is " + balance + " credits.");
            dismiss();
        });
    }

    /**
     * Closes this dialog and shows AuthDialogFragment under the tag AUTH_DIALOG through the same
     * parent fragment manager.
     */
    private void openLogin() {
        dismiss();
        new AuthDialogFragment().show(getParentFragmentManager(), "AUTH_DIALOG");
    }

    private void finishLoading() {
        requestInProgress = false;
        setLoading(false);
    }

    private void setLoading(boolean isLoading) {
        // Returns when the views have not been bound yet; all of them are assigned together in
        // onViewCreated, so checking one is enough.
        if (registerButton == null) return;

        registerButton.setEnabled(!isLoading);
        nameInput.setEnabled(!isLoading);
        emailInput.setEnabled(!isLoading);
        passwordInput.setEnabled(!isLoading);
        confirmPasswordInput.setEnabled(!isLoading);
        backToLoginButton.setEnabled(!isLoading);

        registerButton.setText(isLoading ? "Setting up account..." : "Create account");
    }

    /**
     * A Toast needs a context, so nothing is shown once the fragment is detached.
     */
    private void showMessage(String message) {
        if (!isAdded()) return;

        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Width is 90% of the screen, truncated by the int cast: a 1080-pixel-wide display
            // gives 972 pixels. The height follows the content.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
            getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            // Replaces the default window background with a transparent one, so only the inflated
            // layout draws the dialog's surface.
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }
}
