/*
 * Runs email-and-password sign-in against Firebase Authentication inside a dialog, with a
 * password-reset request and a switch to the registration dialog. Input is checked locally first,
 * so only a well-formed email and a non-empty password reach Firebase. While that call runs, the
 * form is locked and further sign-in taps are ignored. Firebase callbacks may arrive after the
 * dialog is gone, so each one checks isAdded before touching views. onStart widens the window once
 * the dialog is shown.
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

/**
 * Sign-in modal. The argument IS_REGISTER_MODE=true hands over to RegisterDialogFragment at once.
 */
public class AuthDialogFragment extends DialogFragment {

    private FirebaseAuth firebaseAuth;

    private EditText emailInput;
    private EditText passwordInput;
    private Button loginButton;
    private TextView forgotPasswordButton;
    private TextView createAccountButton;

    /**
     * Set just before the sign-in call and cleared in its callback, so a second tap cannot start
     * another sign-in while one is pending.
     */
    private boolean requestInProgress = false;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.dialog_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        firebaseAuth = FirebaseAuth.getInstance();

        emailInput = view.findViewById(R.id.emailInput);
        passwordInput = view.findViewById(R.id.passwordInput);
        loginButton = view.findViewById(R.id.loginButton);
        forgotPasswordButton = view.findViewById(R.id.forgotPasswordButton);
        createAccountButton = view.findViewById(R.id.createAccountButton);

        loginButton.setOnClickListener(v -> loginUser());
        forgotPasswordButton.setOnClickListener(v -> sendPasswordReset());
        createAccountButton.setOnClickListener(v -> openRegister());

        // Checked only on a fresh creation. A dialog restored after a configuration change
        // therefore does not jump to registration again.
        if (savedInstanceState == null && getArguments() != null
                && getArguments().getBoolean("IS_REGISTER_MODE", false)) {
            openRegister();
        }
    }

    private void loginUser() {
        if (requestInProgress) return;

        String email = emailInput.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces are sent exactly as typed.
        String password = passwordInput.getText().toString();

        // Empty or malformed addresses stop here with an inline error on the field and no network
        // call.
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError("Enter a valid email address.");
            emailInput.requestFocus();
            return;
        }

        if (password.isEmpty()) {
            passwordInput.setError("Enter your password.");
            passwordInput.requestFocus();
            return;
        }

        requestInProgress = true;
        setLoading(true);

        firebaseAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(task -> {
                    // Once the dialog is detached the callback does nothing, so the in-progress
                    // flag and the locked controls are left as they were.
                    if (!isAdded()) return;

                    requestInProgress = false;
                    setLoading(false);

                    // On failure the form is already unlocked for a retry, and the Firebase
                    // exception text is shown unchanged when there is one.
                    if (!task.isSuccessful()) {
                        showMessage(task.getException() == null
                                ? "Could not sign in."
                                : task.getException().getMessage());
                        return;
                    }

                    showMessage("Signed in.");
                    // Only a successful sign-in closes the dialog.
                    dismiss();
                });
    }

    private void sendPasswordReset() {
        String email = emailInput.getText().toString().trim();

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError("Enter your email address to reset your password.");
            emailInput.requestFocus();
            return;
        }

        firebaseAuth.sendPasswordResetEmail(email)
                .addOnCompleteListener(task -> {
                    if (!isAdded()) return;

                    // A success message names the address the reset was requested for. On failure,
                    // the Firebase exception text is preferred over the generic message.
                    showMessage(task.isSuccessful()
                            ? "Password reset email sent to " + email + "."
                            : task.getException() == null
                            ? "Could not send the reset email."
                            : task.getException().getMessage());
                });
    }

    private void openRegister() {
        // Dismissing first and then showing registration on the parent manager means the two
        // dialogs never stack. The "REGISTER_DIALOG" tag is how that dialog is found again.
        dismiss();
        new RegisterDialogFragment().show(getParentFragmentManager(), "REGISTER_DIALOG");
    }

    /**
     * Every control is locked, not just the button, so the fields cannot change and reset or
     * registration cannot start while sign-in is pending.
     */
    private void setLoading(boolean isLoading) {
        loginButton.setEnabled(!isLoading);
        emailInput.setEnabled(!isLoading);
        passwordInput.setEnabled(!isLoading);
        forgotPasswordButton.setEnabled(!isLoading);
        createAccountButton.setEnabled(!isLoading);

        loginButton.setText(isLoading ? "Signing in..." : "Sign in");
    }

    private void showMessage(String message) {
        // requireContext would throw once the fragment is detached, so the message is dropped
        // instead.
        if (!isAdded()) return;

        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // The width is 90% of the screen, cut to an int: a 1080-pixel-wide display gives 972
            // pixels. The height follows the content.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
            getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            // A transparent window background means only the layout's own background shows,
            // without the default dialog frame.
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }
}
