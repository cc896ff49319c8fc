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
 * Holds the twelve required child views of R.layout.ipc_fragment_email_change plus its
 * LinearLayout root. Fields are set once in the constructor.
 */
public final class IpcFragmentEmailChangeBinding {
    public final TextView ipcAccsetBanner;
    public final EditText ipcAccsetCode;
    public final LinearLayout ipcAccsetCodeRow;
    public final TextView ipcAccsetCurrentEmail;
    public final EditText ipcAccsetCurrentPassword;
    public final EditText ipcAccsetEmailLocal;
    public final TextView ipcAccsetGoRecharge;
    public final LinearLayout ipcAccsetLocalRow;
    public final EditText ipcAccsetNewEmail;
    public final MaterialButton ipcAccsetSendCode;
    public final MaterialButton ipcAccsetSubmit;
    public final Spinner ipcAccsetSuffixSpinner;
    private final LinearLayout rootView;

    /**
     * Thirteen arguments, many of the same type: four EditTexts, three TextViews, two
     * MaterialButtons and three LinearLayouts. The order must match bind's call exactly, since a
     * swap compiles and binds the wrong view.
     */
    private IpcFragmentEmailChangeBinding(LinearLayout linearLayout, TextView textView, EditText editText, LinearLayout linearLayout2, TextView textView2, EditText editText2, EditText editText3, TextView textView3, LinearLayout linearLayout3, EditText editText4, MaterialButton materialButton, MaterialButton materialButton2, Spinner spinner) {
        this.rootView = linearLayout;
        this.ipcAccsetBanner = textView;
        this.ipcAccsetCode = editText;
        this.ipcAccsetCodeRow = linearLayout2;
        this.ipcAccsetCurrentEmail = textView2;
        this.ipcAccsetCurrentPassword = editText2;
        this.ipcAccsetEmailLocal = editText3;
        this.ipcAccsetGoRecharge = textView3;
        this.ipcAccsetLocalRow = linearLayout3;
        this.ipcAccsetNewEmail = editText4;
        this.ipcAccsetSendCode = materialButton;
        this.ipcAccsetSubmit = materialButton2;
        this.ipcAccsetSuffixSpinner = spinner;
    }

    /**
     * Returns the same object as getRootLayout, typed as View.
     */
    public View getRoot() {
        return getRootLayout();
    }

    public LinearLayout getRootLayout() {
        return this.rootView;
    }

    public static IpcFragmentEmailChangeBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * Passing viewGroup lets the inflater apply the root's layout_ attributes. attachToRoot stays
     * false, so the returned view is always the root, and z true requires a non-null viewGroup.
     */
    public static IpcFragmentEmailChangeBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.ipc_fragment_email_change, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static IpcFragmentEmailChangeBinding bind(View view) {
        // Each lookup sets i first, so a failure at any depth reports that ID. The first absent
        // view in this order is the one reported, even if later ones are missing too.
        int i = R.id.ipc_accset_banner;
        TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.ipc_accset_banner);
        if (textView != null) {
            i = R.id.ipc_accset_code;
            EditText editText = (EditText) ViewBindings.findChildViewById(view, R.id.ipc_accset_code);
            if (editText != null) {
                i = R.id.ipc_accset_code_row;
                LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ipc_accset_code_row);
                if (linearLayout != null) {
                    i = R.id.ipc_accset_current_email;
                    TextView textView2 = (TextView) ViewBindings.findChildViewById(view, R.id.ipc_accset_current_email);
                    if (textView2 != null) {
                        i = R.id.ipc_accset_current_password;
                        EditText editText2 = (EditText) ViewBindings.findChildViewById(view, R.id.ipc_accset_current_password);
                        if (editText2 != null) {
                            i = R.id.ipc_accset_email_local;
                            EditText editText3 = (EditText) ViewBindings.findChildViewById(view, R.id.ipc_accset_email_local);
                            if (editText3 != null) {
                                i = R.id.ipc_accset_go_recharge;
                                TextView textView3 = (TextView) ViewBindings.findChildViewById(view, R.id.ipc_accset_go_recharge);
                                if (textView3 != null) {
                                    i = R.id.ipc_accset_local_row;
                                    LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ipc_accset_local_row);
                                    if (linearLayout2 != null) {
                                        i = R.id.ipc_accset_new_email;
                                        EditText editText4 = (EditText) ViewBindings.findChildViewById(view, R.id.ipc_accset_new_email);
                                        if (editText4 != null) {
                                            i = R.id.ipc_accset_send_code;
                                            MaterialButton materialButton = (MaterialButton) ViewBindings.findChildViewById(view, R.id.ipc_accset_send_code);
                                            if (materialButton != null) {
                                                i = R.id.ipc_accset_submit;
                                                MaterialButton materialButton2 = (MaterialButton) ViewBindings.findChildViewById(view, R.id.ipc_accset_submit);
                                                if (materialButton2 != null) {
                                                    i = R.id.ipc_accset_suffix_spinner;
                                                    Spinner spinner = (Spinner) ViewBindings.findChildViewById(view, R.id.ipc_accset_suffix_spinner);
                                                    if (spinner != null) {
                                                        // Reached only when all twelve lookups are non-null.
                                                        // A root that is not a LinearLayout fails here with
                                                        // ClassCastException.
                                                        return new IpcFragmentEmailChangeBinding((LinearLayout) view, textView, editText, linearLayout, textView2, editText2, editText3, textView3, linearLayout2, editText4, materialButton, materialButton2, spinner);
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
        // getResourceName turns the integer ID into its resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
