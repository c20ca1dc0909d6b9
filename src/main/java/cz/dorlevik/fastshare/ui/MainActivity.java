/*
 * Main screen built around a navigation drawer. The drawer header holds a custom menu whose
 * entries either swap a fragment into the content area, open a link or log out. highlightMenuItem
 * activates one entry and calls navigateToItem, which records the choice in selectedMenuId and
 * currentFragment. onSaveInstanceState stores those values and the last credit, so a recreated
 * activity restores the same fragment. The activity listens for credit updates from UserManager
 * between onCreate and onDestroy, requests a refresh on each resume, shows the amount in the
 * header and logs increases as purchases.
 */
package cz.dorlevik.fastshare.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.transition.AutoTransition;
import android.transition.Explode;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;

import hotchemi.android.rate.AppRate;

import cz.dorlevik.fastshare.App;
import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.models.FileInfo;
import cz.dorlevik.fastshare.models.ValueInfo;
import cz.dorlevik.fastshare.services.AppException;
import cz.dorlevik.fastshare.services.account.UserManager;
import cz.dorlevik.fastshare.services.account.task.CreditCallback;
import cz.dorlevik.fastshare.services.downloads.DownloadStore;
import cz.dorlevik.fastshare.storage.FormatUtils;
import cz.dorlevik.fastshare.ui.adapters.FileAdapter;
import cz.dorlevik.fastshare.ui.fragments.AccountFragment;
import cz.dorlevik.fastshare.ui.fragments.FileListFragment;
import cz.dorlevik.fastshare.ui.fragments.MyFilesFragment;
import cz.dorlevik.fastshare.ui.fragments.TrendingsFragment;
import cz.dorlevik.fastshare.ui.fragments.UserSettingsFragment;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, CreditCallback, TrendingsFragment.FileClickListener {

    /**
     * Id of the entry last passed to navigateToItem; it is saved under the "show_downloads" key
     * and used to re-mark the entry after recreation.
     */
    private int selectedMenuId;
    private View buyCreditButton;
    private RelativeLayout trendingsItem;
    /**
     * Fragment last shown by navigateToItem; it is saved through the FragmentManager so it can be
     * reattached on restore.
     */
    private Fragment currentFragment;
    /**
     * Column count passed to the grid fragments; onCreate replaces the default of 2 with a
     * resource value.
     */
    private int squareColumns = 2;
    private TextView downloadingCountView;
    private TextView favoritesCountView;
    private LinearLayout mainMenu;
    private TextView creditView;
    private TextView usernameView;
    private NavigationView navigationView;
    /**
     * Credit amount from the last onCredit call, or null before the first one; onCredit compares
     * it with the next amount to detect a top-up.
     */
    private Integer currentCredit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A user who is not logged in is still logged out before the login screen is opened and
        // this activity finishes.
        if (!UserManager.getInstance().isLoggedIn()) {
            UserManager.getInstance().logout();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
        App.getInstance().initDownloader();

        // Being a resource, the value can differ per screen configuration, which changes the grid
        // width.
        squareColumns = getResources().getInteger(R.integer.square_columns_count);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setEnterTransition(new AutoTransition());
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setupRateDialog();

        // Paired with removeCreditListener in onDestroy; onCredit calls arrive only while the
        // activity is registered.
        UserManager.getInstance().addCreditListener(this);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                View view = MainActivity.this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // The button lives in the drawer view; it is looked up and given its listener only
                // the first time the drawer opens.
                if (buyCreditButton == null) {
                    buyCreditButton = drawerView.findViewById(R.id.button_buy_credit);
                    buyCreditButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same purchase link as BaseActivity.showNoCreditDialog: the user hash
                            // plus the device language.
                            openUrl(String.format(Locale.getDefault(), "http://fastshare.cz/api/l.php?h=%s&lang=%s",
                                    UserManager.getInstance().getUser().getHash(),
                                    Locale.getDefault().getLanguage()));
                        }
                    });
                }

                if (downloadingCountView != null) {
                    // The badges refresh each time the drawer opens, not live. For example, 3
                    // active downloads shows "3", while a count of 0 hides the badge.
                    int activeDownloadsCount = DownloadStore.getInstance().countActiveDownloads();
                    downloadingCountView.setVisibility(activeDownloadsCount > 0 ? View.VISIBLE : View.GONE);
                    downloadingCountView.setText(String.valueOf(activeDownloadsCount));
                }
                if (favoritesCountView != null) {
                    int favoritesCount = DownloadStore.getInstance().getFavorites().size();
                    favoritesCountView.setVisibility(favoritesCount > 0 ? View.VISIBLE : View.GONE);
                    favoritesCountView.setText(String.valueOf(favoritesCount));
                }
            }
        };
        drawer.setDrawerListener(toggle);
        // syncState aligns the toolbar's drawer indicator with whether the drawer is currently
        // open.
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The custom menu lives in the navigation view's first header, not in its Menu; the ids of
        // its children double as navigation ids for navigateToItem.
        View layout = navigationView.getHeaderView(0);
        mainMenu = (LinearLayout) layout.findViewById(R.id.main_menu);
        trendingsItem = (RelativeLayout) mainMenu.findViewById(R.id.nav_trendings);
        creditView = (TextView) layout.findViewById(R.id.credit);
        downloadingCountView = (TextView) layout.findViewById(R.id.count_downloading);
        favoritesCountView = (TextView) layout.findViewById(R.id.count_favorites);
        usernameView = (TextView) layout.findViewById(R.id.username);
        usernameView.setText(UserManager.getInstance().getUser().getUserName());

        ColorStateList colors = getResources().getColorStateList(R.color.selector_main_navigation_item);
        // Each RelativeLayout child must hold an ImageView as its first child or the cast fails;
        // the icon is wrapped so the selector tint follows the entry's activated state.
        for (int i = 0; i < mainMenu.getChildCount(); i++) {
            if (mainMenu.getChildAt(i) instanceof RelativeLayout) {
                ImageView icon = (ImageView) ((RelativeLayout) mainMenu.getChildAt(i)).getChildAt(0);
                Drawable wrappedDrawable = DrawableCompat.wrap(icon.getDrawable());
                DrawableCompat.setTintList(wrappedDrawable, colors);
                icon.setImageDrawable(wrappedDrawable);
            }
            // Every child, entry or not, gets a listener that activates it and navigates by its
            // view id.
            mainMenu.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    highlightMenuItem(view);
                }
            });
        }

        // Three starts: a fresh start on the intent's entry or on the default entry, or a
        // restore. A restore reuses the saved fragment and only re-marks the entry, without
        // creating a new fragment.
        Intent intent = getIntent();
        // The "show_downloads" extra holds a menu id, not a flag; it falls back to the trendings
        // entry.
        if (savedInstanceState == null && intent != null && intent.hasExtra("show_downloads")) {
            int nav_item = intent.getIntExtra("show_downloads", R.id.nav_trendings);
            View view = mainMenu.findViewById(nav_item);
            highlightMenuItem(view);
        } else if (savedInstanceState == null) {
            View view = mainMenu.findViewById(defaultMenuId());
            highlightMenuItem(view);
        } else {
            // The credit is restored so that the next onCredit can still detect an increase.
            if (savedInstanceState.containsKey("current_credit")) {
                currentCredit = savedInstanceState.getInt("current_credit");
            }
            // getFragment returns the fragment the FragmentManager already restored, and
            // showFragment replaces it into the content container again.
            currentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "current_fragment");
            selectedMenuId = savedInstanceState.getInt("show_downloads", defaultMenuId());
            showFragment(currentFragment, R.id.content_main);
            View view = mainMenu.findViewById(selectedMenuId);
            for (int i = 0; i < mainMenu.getChildCount(); i++) {
                if (mainMenu.getChildAt(i).getId() == view.getId()) {
                    mainMenu.getChildAt(i).setActivated(true);
                } else {
                    mainMenu.getChildAt(i).setActivated(false);
                }
            }
        }

        // Request code 1 is matched in onRequestPermissionsResult, which finishes the activity if
        // the permission is refused.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }

        // Hides the trendings entry when the app setting says most-downloads content is not
        // visible.
        updateTrendingVisibility();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground asks for a fresh credit; the result arrives through
        // onCredit.
        UserManager.getInstance().loadCredit();
    }

    private void setupRateDialog() {
        // monitor records this launch, then showRateDialogIfMeetsConditions checks the thresholds
        // set here: 3 install days, 5 launches and a remind interval of 2, with a later button.
        AppRate.with(this).setInstallDays(3).setLaunchTimes(5).setRemindInterval(2).setShowLaterButton(true).setDebug(false).monitor();
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reuses the intent extra's key; onCreate reads it back with defaultMenuId() as the
        // fallback.
        outState.putInt("show_downloads", selectedMenuId);
        if (currentFragment != null) {
            // putFragment stores a reference that the FragmentManager resolves on restore; the
            // step is skipped while no fragment has been shown.
            getSupportFragmentManager().putFragment(outState, "current_fragment", currentFragment);
        }
        if (currentCredit != null) {
            outState.putInt("current_credit", currentCredit);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Works on the NavigationView's Menu, so performIdentifierAction reaches
        // onNavigationItemSelected only for ids that menu holds; the header entries' activated
        // state is not changed here.
        if (intent != null && intent.hasExtra("show_downloads")) {
            navigationView.setCheckedItem(intent.getIntExtra("show_downloads", defaultMenuId()));
            navigationView.getMenu().performIdentifierAction(
                    intent.getIntExtra("show_downloads", defaultMenuId()), 0);
        }
    }

    /**
     * menuId must be the id of a view inside the header menu, otherwise view is null when
     * highlightMenuItem reads its id.
     */
    public void selectMenuItem(int menuId) {
        View view = mainMenu.findViewById(menuId);
        highlightMenuItem(view);
    }

    /**
     * Activates each child whose id matches and deactivates the rest, then navigates by that id.
     */
    private void highlightMenuItem(View view) {
        for (int i = 0; i < mainMenu.getChildCount(); i++) {
            if (mainMenu.getChildAt(i).getId() == view.getId()) {
                mainMenu.getChildAt(i).setActivated(true);
            } else {
                mainMenu.getChildAt(i).setActivated(false);
            }
        }
        navigateToItem(view.getId());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserManager.getInstance().removeCreditListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    // The activity closes when the storage permission request is denied or
                    // cancelled, the latter giving empty results.
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does normal back handling
        // run.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_go_to_search) {
            // The toolbar search action goes through highlightMenuItem so the search entry in the
            // header is also marked.
            highlightMenuItem(findViewById(R.id.nav_search));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning true tells the NavigationView to show the item as selected.
        navigateToItem(item.getItemId());
        return true;
    }

    public void navigateToItem(int itemId) {
        // Set before the switch, so ids that open a link or log out are recorded and saved as
        // well.
        selectedMenuId = itemId;
        // Each fragment case replaces the content area through showFragment, so none of them adds
        // a back stack entry.
        switch (itemId) {
            case R.id.nav_trendings:
                currentFragment = TrendingsFragment.newInstance(squareColumns);
                showFragment(currentFragment, R.id.content_main);
                break;
            case R.id.nav_downloading:
                currentFragment = MyFilesFragment.newInstance(MyFilesFragment.ListType.DOWNLOADING);
                showFragment(currentFragment, R.id.content_main);
                break;
            case R.id.nav_favorites:
                currentFragment = MyFilesFragment.newInstance(MyFilesFragment.ListType.FAVORITES);
                showFragment(currentFragment, R.id.content_main);
                break;
            case R.id.nav_downloaded_files:
                currentFragment = MyFilesFragment.newInstance(MyFilesFragment.ListType.DOWNLOADS);
                showFragment(currentFragment, R.id.content_main);
                break;
            case R.id.nav_search:
                currentFragment = FileListFragment.newInstance(squareColumns);
                showFragment(currentFragment, R.id.content_main);
                break;
            case R.id.nav_my_account:
                currentFragment = AccountFragment.newInstance();
                showFragment(currentFragment, R.id.content_main);
                break;
            case R.id.nav_manage:
                currentFragment = UserSettingsFragment.newInstance();
                showFragment(currentFragment, R.id.content_main);
                break;
            case R.id.nav_about:
                // currentFragment keeps its previous value, so the shown fragment stays as it was.
                openUrl("https://fastshare.cz");
                break;
            case R.id.nav_logout:
                // Logs out, opens the login screen and finishes; the drawer is still closed below.
                UserManager.getInstance().logout();
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
    }

    @Override
    public void onFileClick(FileInfo fileInfo, FileAdapter.FileViewHolder holder) {
        openFileDetail(fileInfo, holder);
    }

    /**
     * CreditCallback start, completion and failure events are ignored; only onCredit updates the
     * screen.
     */
    @Override
    public void onStarted(String action) {

    }

    @Override
    public void onComplete(String action) {

    }

    @Override
    public void onFailure(String action, AppException exception) {

    }

    /**
     * With a list holder, five views are shared with the detail screen under fixed transition
     * names that its layout must reuse; without one, an explode exit transition is used from
     * Lollipop onward.
     */
    public void openFileDetail(FileInfo fileInfo, FileAdapter.FileViewHolder holder) {
        Intent intent = new Intent(MainActivity.this, FileDetailActivity.class);
        intent.putExtra("file_info", fileInfo);
        if (holder != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this,
                    Pair.create(holder.thumb, "image"),
                    Pair.create(holder.titleText, "title"),
                    Pair.create(holder.sizeText, "size"),
                    Pair.create(holder.lengthText, "length"),
                    Pair.create(holder.divider, "info_divider"));
            ActivityCompat.startActivity(MainActivity.this, intent, options.toBundle());
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setExitTransition(new Explode());
            }
            startActivity(intent);
        }
    }

    @Override
    public void onCredit(ValueInfo credit) {
        if (creditView != null) {
            // The amount is multiplied by one million and formatted as a size, so an amount of 5
            // is shown as the formatted size of 5,000,000.
            creditView.setText(FormatUtils.formatSize(Long.valueOf(credit.getAmount()) * 1000000L, true));
        }
        // A credit increase since the last update is logged as a purchase of the difference
        if (currentCredit != null && currentCredit < Integer.valueOf(credit.getAmount())) {
            AppEventsLogger logger = AppEventsLogger.newLogger(this);

            Bundle parameters = new Bundle();
            // For example, a previous amount of 100 and a new one of 150 logs a purchase of 50 in
            // CZK with empty parameters; the first update, a drop or an equal amount logs nothing.
            logger.logPurchase(
                    BigDecimal.valueOf(Integer.valueOf(credit.getAmount()) - currentCredit),
                    Currency.getInstance("CZK"),
                    parameters);
        }
        // Updated on every call, including after a decrease, so the next comparison uses the
        // latest amount.
        currentCredit = Integer.valueOf(credit.getAmount());
    }

    private int defaultMenuId() {
        // Trendings when the app setting allows it, otherwise the downloaded files list.
        return App.getInstance().isMostDownloadsVisible() ? R.id.nav_trendings : R.id.nav_downloaded_files;
    }

    public void updateTrendingVisibility() {
        // Reads the setting on each call, so calling it again reflects a changed value.
        trendingsItem.setVisibility(App.getInstance().isMostDownloadsVisible() ? View.VISIBLE : View.GONE);
    }
}
