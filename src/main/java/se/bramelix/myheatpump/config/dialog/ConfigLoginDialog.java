/*
 * A dialog that shows an SSID as its title, an optional error line and a password field whose
 * connect button stays disabled until the text has at least eight characters. Callers chain the
 * setters, register a listener with onClickConnect and then call show. Pressing connect dismisses
 * the dialog and passes the SSID and the typed password to the listener. When the system recreates
 * the dialog, the SSID and error come back from the saved bundle and the listener comes back
 * through the target fragment.
 */
package se.bramelix.myheatpump.config.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import se.bramelix.myheatpump.R;

/** Dialog for entering a network password */
public class ConfigLoginDialog extends DialogFragment {

    private static String TAG = "ConfigLoginDialog";

    private String ssid;
    private String error;
    private SecurityType securityType = SecurityType.PUBLIC;
    private Listener listener;


    /**
     * The empty strings mean an empty title and no error line, since onViewCreated shows the error
     * only when its length is above zero.
     */
    public ConfigLoginDialog() {
        this.ssid = "";
        this.error = "";
    }

    public ConfigLoginDialog setSSID(String ssid) {
        this.ssid = ssid;
        return this;
    }
    public ConfigLoginDialog setErrorMessage(String error) {
        this.error = error;
        return this;
    }
    public ConfigLoginDialog setSecurityType(SecurityType type) {
        this.securityType = type;
        return this;
    }
    /**
     * Only a listener that is a Fragment is set as target fragment, so a listener of any other
     * kind is not restored after the dialog is recreated.
     */
    public ConfigLoginDialog onClickConnect(Listener clickListener) {
        this.listener = clickListener;
        // The fragment manager restores the target with the dialog
        if (clickListener instanceof Fragment) {
            setTargetFragment((Fragment) clickListener, 0);
        }
        return this;
    }


    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Recreated by the system: the fields come back from the saved state
        if (state != null) {
            this.ssid = state.getString("ssid");
            this.error = state.getString("error");
            this.listener = (Listener) getTargetFragment();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("ssid", this.ssid);
        state.putString("error", this.error);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // Inflate only, do views references and stuff in onViewCreated
        return inflater.inflate(R.layout.config_login_dialog_include, container, false);
    }


    /**
     * The window is widened before super.onStart(). getWindow() can return null, which is why the
     * layout call sits behind a check.
     */
    @Override
    public void onStart() {
        // Fill dialog view
        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow != null) {
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        super.onStart();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get UI
        final TextView connectFailedMessage = view.findViewById(R.id.config_login_connect_failed_message);
        final CheckBox showPassword = view.findViewById(R.id.config_login_show_password);

        final EditText password = view.findViewById(R.id.config_login_password);
        final TextView title = view.findViewById(R.id.config_login_title);
        final Button connect = view.findViewById(R.id.config_login_connect_button);
        final Button cancel = view.findViewById(R.id.config_login_cancel_button);

        // Set dialog info
        title.setText(this.ssid);
        // The button starts out disabled and the text watcher below enables it once the length
        // rule is met.
        connect.setEnabled(false);

        // Configure error
        if(this.error.length() > 0) {
            connectFailedMessage.setText(error);
            connectFailedMessage.setVisibility(View.VISIBLE);
        }

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // For example, a seven-character password keeps connect disabled, and typing an
                // eighth character enables it. Deleting back below eight disables it again.
                int passwordMinLength = 8;
                boolean enabled = s.length() >= passwordMinLength;
                connect.setEnabled(enabled);
            }
        });

        // Both input types keep TYPE_CLASS_TEXT and change only the variation, which switches
        // between plain and masked text.
        showPassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Show/hide password
            password.setInputType(isChecked ? (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT): (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT));
        });

        connect.setOnClickListener(v -> {
            String passwordStr = password.getText().toString();

            // The dialog is dismissed before the listener runs. Allowing state loss keeps the
            // dismiss from throwing if the state has already been saved.
            dismissAllowingStateLoss();
            listener.onClickConnect(ssid, passwordStr);
        });

        cancel.setOnClickListener(v -> {
            dismissAllowingStateLoss();
        });
    }


    /**
     * Safely shows the dialog (connects to the fragment manager)
     * @param fm The fragment manager
     */
    public void show(FragmentManager fm) {
        try {
            // show commits a fragment transaction, which throws IllegalStateException after the
            // state has been saved. In that case the error is logged and the dialog is simply not
            // shown.
            this.show(fm, TAG);
        }
        catch(IllegalStateException ex) {
            Log.e(TAG, "Could not show dialog. App is probably paused. " +ex.getMessage());
        }
    }


    public enum SecurityType {
        PUBLIC,
        PASSWORD
    }


    /**
     * Receives the SSID given to setSSID and the password text exactly as typed.
     */
    public interface Listener {
        void onClickConnect(String ssid, String password);
    }
}
