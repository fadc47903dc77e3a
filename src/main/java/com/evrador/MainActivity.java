package com.evrador;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.navigation.NavigationView;
import com.evrador.controller.BillingManager;
import com.evrador.controller.PreferencesHelper;
import com.evrador.model.Sentence;
import com.evrador.ui.display.DisplaySentencesFragment;
import com.evrador.ui.download.DownloadLanguagesFragment;

/**
 * The app's only activity: toolbar, drawer, the screens of the navigation graph and the ad area
 * below them.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Google's published test ad units.
     */
    private static final String BANNER_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
    private static final String REWARDED_AD_UNIT_ID = "ca-app-pub-3940256099942544/5224354917";

    private AppBarConfiguration appBarConfiguration;
    private NavController navController;
    private DrawerLayout drawer;
    private RewardedAd rewardedAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navController = ((NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment)).getNavController();
        // Every screen is top-level, so the toolbar always shows the drawer button.
        appBarConfiguration = new AppBarConfiguration.Builder(R.id.nav_display_sentences,
                R.id.nav_download_languages, R.id.nav_manage_languages, R.id.nav_flashcards,
                R.id.nav_settings, R.id.nav_about, R.id.nav_buy).setOpenableLayout(drawer).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);

        MobileAds.initialize(this);
        if (PreferencesHelper.isPremiumUser()) {
            navigationView.getMenu().removeGroup(R.id.buy_menu_group);
        } else {
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(BANNER_AD_UNIT_ID);
            ((LinearLayout) findViewById(R.id.ad_layout)).addView(adView);
            adView.loadAd(newAdRequest());
        }

        // Without errors shown: an owned purchase activates premium, nothing else is said.
        BillingManager.getInstance().initialize(this);
        BillingManager.getInstance().startConnection(this,
                BillingManager.ConnectionAction.CHECK_PREMIUM_PURCHASE, false);

        // A recreated activity keeps its intent, which was already handled.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * The widget's intent carries a sentence to show, the notification's opens the download
     * progress.
     */
    private void handleIntent(Intent intent) {
        NavOptions navOptions = new NavOptions.Builder().setLaunchSingleTop(true).build();
        Sentence sentence = (Sentence) intent.getSerializableExtra("sentence");
        if (sentence != null) {
            DisplaySentencesFragment.pendingSentence = sentence;
            navController.navigate(R.id.nav_display_sentences, null, navOptions);
        } else if (intent.getBooleanExtra("downloading", false)) {
            Bundle args = new Bundle();
            args.putBoolean(DownloadLanguagesFragment.SKIP_CHOICE, true);
            navController.navigate(R.id.nav_download_languages, args, navOptions);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        return NavigationUI.navigateUp(navController, appBarConfiguration)
                || super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        // On the sentences screen, Back walks the search history first.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        if (fragment instanceof DisplaySentencesFragment && ((DisplaySentencesFragment) fragment).back()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The toolbar's own layout, for a screen to put its views in. The title is hidden until
     * restoreToolbar.
     */
    public LinearLayout getCustomToolbar() {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        LinearLayout customToolbar = findViewById(R.id.custom_toolbar);
        customToolbar.setVisibility(View.VISIBLE);
        return customToolbar;
    }

    public void restoreToolbar() {
        LinearLayout customToolbar = findViewById(R.id.custom_toolbar);
        customToolbar.removeAllViews();
        customToolbar.setVisibility(View.GONE);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    /**
     * A rewarded ad can be shown once, so a new one is made unless the current one is loaded.
     */
    public RewardedAd getRewardedAd() {
        if (rewardedAd == null || !rewardedAd.isLoaded()) {
            rewardedAd = new RewardedAd(this, REWARDED_AD_UNIT_ID);
        }
        return rewardedAd;
    }

    public static AdRequest newAdRequest() {
        return new AdRequest.Builder().build();
    }
}
