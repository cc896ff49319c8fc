/*
 * Gives typed access to the twelve views of the ipc_fragment_email_change layout: text fields,
 * labels, two row containers, two MaterialButtons and a Spinner. The inflate overloads inflate
 * that layout and pass its root to bind. bind looks up the twelve IDs in one nested chain; only
 * when all twelve are found does it call the private constructor with the LinearLayout root and
 * the views in declaration order. Any missing view ends the chain with a NullPointerException
 * naming that ID. A view of the wrong class ends it with a ClassCastException.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

/**
 * Fields are public and final and are set once by the constructor, so callers can read them
 * directly and none can be replaced after binding.
 */
public final class IpcFragmentEmailChangeBinding {
    public final TextView ipcAccsetBanner;
    /**
     * The text inputs are typed as EditText; the layout must supply EditText or a subclass for
     * each of these IDs, or bind fails on the cast.
     */
    public final EditText ipcAccsetCode;
    public final LinearLayout ipcAccsetCodeRow;
    public final TextView ipcAccsetCurrentEmail;
    public final EditText ipcAccsetCurrentPassword;
    public final EditText ipcAccsetEmailLocal;
    public final TextView ipcAccsetGoRecharge;
    public final LinearLayout ipcAccsetLocalRow;
    public final EditText ipcAccsetNewEmail;
    /**
     * Both buttons come from the Material Components library, and their IDs must map to
     * MaterialButton instances for the casts in bind to succeed.
     */
    public final MaterialButton ipcAccsetSendCode;
    public final MaterialButton ipcAccsetSubmit;
    /**
     * Bound as the framework Spinner; bind resolves it last, so it is checked only after the other
     * eleven views are present.
     */
    public final Spinner ipcAccsetSuffixSpinner;
    /**
     * Private, so the root is reached only through getRoot or getRootLayout, which return the same
     * object.
     */
    private final LinearLayout rootView;

    /**
     * Argument order must match the field order used by the call in bind, because several
     * parameters share the EditText, TextView or LinearLayout types. Swapping two of the same type
     * would compile but bind the wrong views.
     */
    private IpcFragmentEmailChangeBinding(LinearLayout rootView, TextView ipcAccsetBanner, EditText ipcAccsetCode, LinearLayout ipcAccsetCodeRow, TextView ipcAccsetCurrentEmail, EditText ipcAccsetCurrentPassword, EditText ipcAccsetEmailLocal, TextView ipcAccsetGoRecharge, LinearLayout ipcAccsetLocalRow, EditText ipcAccsetNewEmail, MaterialButton ipcAccsetSendCode, MaterialButton ipcAccsetSubmit, Spinner ipcAccsetSuffixSpinner) {
        this.rootView = rootView;
        this.ipcAccsetBanner = ipcAccsetBanner;
        this.ipcAccsetCode = ipcAccsetCode;
        this.ipcAccsetCodeRow = ipcAccsetCodeRow;
        this.ipcAccsetCurrentEmail = ipcAccsetCurrentEmail;
        this.ipcAccsetCurrentPassword = ipcAccsetCurrentPassword;
        this.ipcAccsetEmailLocal = ipcAccsetEmailLocal;
        this.ipcAccsetGoRecharge = ipcAccsetGoRecharge;
        this.ipcAccsetLocalRow = ipcAccsetLocalRow;
        this.ipcAccsetNewEmail = ipcAccsetNewEmail;
        this.ipcAccsetSendCode = ipcAccsetSendCode;
        this.ipcAccsetSubmit = ipcAccsetSubmit;
        this.ipcAccsetSuffixSpinner = ipcAccsetSuffixSpinner;
    }

    /**
     * Widens getRootLayout to View; callers that need LinearLayout methods on the root use
     * getRootLayout.
     */
    public View getRoot() {
        return getRootLayout();
    }

    public LinearLayout getRootLayout() {
        return this.rootView;
    }

    /**
     * Inflates with no parent and no attaching, leaving the caller to place the root.
     */
    public static IpcFragmentEmailChangeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing parent lets the inflater apply the root's layout_ attributes. attachToRoot stays
     * false, so the returned view is always the root, and attachToParent true requires a non-null
     * parent.
     */
    public static IpcFragmentEmailChangeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.ipc_fragment_email_change, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static IpcFragmentEmailChangeBinding bind(View view) {
        // Each lookup sets id first, so a failure at any depth reports that ID. The first absent
        // view in this order is the one reported, even if later ones are missing too.
        int id = R.id.ipc_accset_banner;
        // Each lookup is cast right away, so a view with the right ID but a different class throws
        // ClassCastException here, before the missing-view message can be built.
        TextView ipcAccsetBanner = (TextView) ViewBindings.findChildViewById(view, R.id.ipc_accset_banner);
        if (ipcAccsetBanner != null) {
            id = R.id.ipc_accset_code;
            EditText ipcAccsetCode = (EditText) ViewBindings.findChildViewById(view, R.id.ipc_accset_code);
            if (ipcAccsetCode != null) {
                // For example, if the banner and code field exist but the code row is absent, id
                // is left at ipc_accset_code_row, and the next nine lookups are skipped.
                id = R.id.ipc_accset_code_row;
                LinearLayout ipcAccsetCodeRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ipc_accset_code_row);
                if (ipcAccsetCodeRow != null) {
                    id = R.id.ipc_accset_current_email;
                    TextView ipcAccsetCurrentEmail = (TextView) ViewBindings.findChildViewById(view, R.id.ipc_accset_current_email);
                    if (ipcAccsetCurrentEmail != null) {
                        id = R.id.ipc_accset_current_password;
                        EditText ipcAccsetCurrentPassword = (EditText) ViewBindings.findChildViewById(view, R.id.ipc_accset_current_password);
                        if (ipcAccsetCurrentPassword != null) {
                            id = R.id.ipc_accset_email_local;
                            EditText ipcAccsetEmailLocal = (EditText) ViewBindings.findChildViewById(view, R.id.ipc_accset_email_local);
                            if (ipcAccsetEmailLocal != null) {
                                id = R.id.ipc_accset_go_recharge;
                                TextView ipcAccsetGoRecharge = (TextView) ViewBindings.findChildViewById(view, R.id.ipc_accset_go_recharge);
                                if (ipcAccsetGoRecharge != null) {
                                    id = R.id.ipc_accset_local_row;
                                    LinearLayout ipcAccsetLocalRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ipc_accset_local_row);
                                    if (ipcAccsetLocalRow != null) {
                                        id = R.id.ipc_accset_new_email;
                                        EditText ipcAccsetNewEmail = (EditText) ViewBindings.findChildViewById(view, R.id.ipc_accset_new_email);
                                        if (ipcAccsetNewEmail != null) {
                                            id = R.id.ipc_accset_send_code;
                                            MaterialButton ipcAccsetSendCode = (MaterialButton) ViewBindings.findChildViewById(view, R.id.ipc_accset_send_code);
                                            if (ipcAccsetSendCode != null) {
                                                id = R.id.ipc_accset_submit;
                                                MaterialButton ipcAccsetSubmit = (MaterialButton) ViewBindings.findChildViewById(view, R.id.ipc_accset_submit);
                                                if (ipcAccsetSubmit != null) {
                                                    id = R.id.ipc_accset_suffix_spinner;
                                                    Spinner ipcAccsetSuffixSpinner = (Spinner) ViewBindings.findChildViewById(view, R.id.ipc_accset_suffix_spinner);
                                                    if (ipcAccsetSuffixSpinner != null) {
                                                        // Reached only when all twelve lookups return
                                                        // non-null. The root cast to LinearLayout comes
                                                        // last, so a root of another type fails only after
                                                        // every child has been found.
                                                        return new IpcFragmentEmailChangeBinding((LinearLayout) view, ipcAccsetBanner, ipcAccsetCode, ipcAccsetCodeRow, ipcAccsetCurrentEmail, ipcAccsetCurrentPassword, ipcAccsetEmailLocal, ipcAccsetGoRecharge, ipcAccsetLocalRow, ipcAccsetNewEmail, ipcAccsetSendCode, ipcAccsetSubmit, ipcAccsetSuffixSpinner);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Shared failure path for all twelve checks; the thrown message carries the resource name
        // of whichever ID was current in id.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
