package se.bramelix.myheatpump.config.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import se.bramelix.myheatpump.R;
import se.bramelix.myheatpump.config.ConfigSettings;
import se.bramelix.myheatpump.config.fragment.ConfigApplyFragment;
import se.bramelix.myheatpump.config.fragment.ConfigBoxLoginFragment;
import se.bramelix.myheatpump.config.fragment.ConfigInfoFragment;
import se.bramelix.myheatpump.config.fragment.ConfigResultFragment;
import se.bramelix.myheatpump.config.fragment.ConfigUserNetworkFragment;
import se.bramelix.myheatpump.network.WifiHelper;

/**
 * The configuration activity. It guides the user through the configuration pages, one fragment per page.
 */
public class ConfigActivity extends AppCompatActivity {

    private static String TAG = "ConfigActivity";
    private static final String SAVED_SETTINGS = "settings";

    // Pages, must be matching every page number
    private List<Class<? extends Fragment>> pages = Arrays.asList(
            ConfigInfoFragment.class,
            ConfigBoxLoginFragment.class,
            ConfigUserNetworkFragment.class,
            ConfigApplyFragment.class,
            ConfigResultFragment.class
    );

    private boolean fragmentBackEnabled = true;
    private int currentPageIndex = 0;
    private ConfigSettings settings;


    public ConfigActivity() {
        this.settings = new ConfigSettings(() -> onNext(null));
    }

    /** @return Gets the config settings */
    public ConfigSettings getSettings() {
        return settings;
    }


    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_config);

        Toolbar toolbar = findViewById(R.id.config_toolbar);
        setSupportActionBar(toolbar);

        // Remove toolbar title (instead the page number is shown)
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (savedInstance == null) {
            // Set first page
            goToPage(0);
        } else {
            // Recreated: the fragment manager has restored the pages, one back stack entry each
            currentPageIndex = getSupportFragmentManager().getBackStackEntryCount() - 1;
            updatePageNumber();
            String[] saved = savedInstance.getStringArray(SAVED_SETTINGS);
            settings.setNetworkSSID(saved[0]).setNetworkPassword(saved[1]).setBoxNetworkSSID(saved[2])
                    .setBoxID(saved[3]).setError(saved[4]);
        }
    }

    /** Keeps the settings that the later pages read when the activity is recreated */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putStringArray(SAVED_SETTINGS, new String[]{settings.getNetworkSSID(), settings.getNetworkPassword(),
                settings.getBoxNetworkSSID(), settings.getBoxID(), settings.getError()});
    }


    /** Call this from an on-click listener. Goes to the previous page. */
    public void onBack(View view) {
        onBackPressed();
    }

    /** Call this from an on-click listener. Quits the configuration. */
    public void onExit(View view) {
        finish();
    }

    /** Call this from an on-click listener. Goes to the next page. */
    public void onNext(View view) {
        goToPage(currentPageIndex+1);
    }


    /**
     * Replaces the current page with a new one, using a slide animation. If the pageIndex is outside the page list, this activity is closed.
     * @param pageIndex The page to go to. Must be (0 - pages.Count-1).
     */
    private void goToPage(int pageIndex) {
        FragmentManager fm = getSupportFragmentManager();
        boolean goingBack = (pageIndex < currentPageIndex);

        if(pageIndex < 0 || pageIndex >= pages.size()) {
            // Out-of-range, close activity since we are either done or we went too far back
            Log.i(TAG, "Closing configuration activity");
            onExit(null);
            return;
        }

        Log.i(TAG, "Going to page " + (pageIndex+1) + " of " + pages.size());

        if(goingBack) {
            // If going backwards, pop the backstack until the page to go to is at the top
            for(int i=currentPageIndex; i>pageIndex; --i) {
                fm.popBackStack();
            }
        }
        else {
            // Instantiate and replace the new page fragment, for forward transactions
            Fragment pageFragment;
            try {
                pageFragment = pages.get(pageIndex).newInstance();
            }
            catch(InstantiationException e) {
                throw new RuntimeException(e.getMessage());
            }
            catch(IllegalAccessException e) {
                throw new RuntimeException(e.getMessage());
            }
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right_no_alpha, R.anim.slide_out_left_no_alpha, R.anim.slide_in_left_no_alpha, R.anim.slide_out_right_no_alpha)
                    .replace(R.id.config_fragment_container, pageFragment)
                    .addToBackStack(pageFragment.getClass().getSimpleName())
                    .commitAllowingStateLoss();
        }

        // Set the new page as current and update the header page number
        currentPageIndex = pageIndex;
        updatePageNumber();

        // Re-enable back navigation on every page change
        setBackEnabled(true);
    }

    /** Sets the text label of the page number in the header */
    private void updatePageNumber() {
        TextView title = findViewById(R.id.config_toolbar_title);
        title.setText((currentPageIndex +1) + " " + this.getString(R.string.count_of) + " " + pages.size());
    }


    /**
     * Enables/disables back action from fragment to fragment and shows/hides the toolbar back button.
     * @param enabled True=enabled
     */
    public void setBackEnabled(boolean enabled) {
        this.fragmentBackEnabled = enabled;

        View backButton = findViewById(R.id.config_toolbar_back_button);
        backButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        if(fm.getBackStackEntryCount() == 1) {
            // We don't want to go to the root fragment, finish activity instead
            finish();
        }
        else if(fm.getBackStackEntryCount() > 1) {
            if(!fragmentBackEnabled) {
                // Back is disabled
                return;
            }

            // Return to the previous page
            goToPage(currentPageIndex-1);
        }
        else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onDestroy() {
        // Forget box network, unless the activity is only recreated
        String boxNetwork = this.settings.getBoxNetworkSSID();
        if(boxNetwork != null && !isChangingConfigurations()) {
            WifiHelper wifiHelper = new WifiHelper(this);
            wifiHelper.forgetNetwork(boxNetwork);
        }

        super.onDestroy();
    }
}
