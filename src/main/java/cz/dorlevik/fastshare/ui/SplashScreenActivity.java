/*
 * Entry screen with two paths. With a "url" extra it forwards the link straight to a viewing app
 * and closes. Otherwise it shows a splash layout and, after one second, opens the main screen if a
 * user is logged in, else the login screen. The delayPassed flag ties the timer to onStop: only
 * after the delay has fired does stopping finish the splash. onDestroy clears the handler, so a
 * destroyed splash never starts another screen.
 */
package cz.dorlevik.fastshare.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.transition.ChangeTransform;
import android.transition.Explode;

import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.services.account.UserManager;

public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Set just before the next screen is started.
     */
    private boolean delayPassed = false;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // URL path: no layout is set, and the activity finishes right after starting the viewer.
        if (intent.hasExtra("url")) {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW);
            urlIntent.setData(Uri.parse(intent.getStringExtra("url")));
            startActivity(urlIntent);
            finish();
        } else {
            setContentView(R.layout.activity_splash_screen);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setEnterTransition(new Explode());
                getWindow().setExitTransition(new Explode());
            }

            // The handler runs the Runnable after 1000 ms on the thread that created it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    delayPassed = true;
                    if (UserManager.getInstance().isLoggedIn()) {
                        openMain();
                    } else {
                        openLogin();
                    }
                }
            }, 1000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping before the delay leaves the splash alive, so its pending timer still picks the
        // next screen.
        if (delayPassed) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash closed before the delay, e.g. by back, opens nothing.
        handler.removeCallbacksAndMessages(null);
    }

    private void openMain() {
        Intent mainActivity = new Intent(this, MainActivity.class);
        // Scene transition without shared elements; any exception from starting with options falls
        // back to a plain start.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setExitTransition(new ChangeTransform());
        }
        try {
            ActivityCompat.startActivity(this, mainActivity, options.toBundle());
        } catch (Exception e) {
            startActivity(mainActivity);
        }
    }

    private void openLogin() {
        Intent loginActivity = new Intent(this, LoginActivity.class);
        // Shares the logo view under the transition name "logo", which the login layout needs for
        // the animation; only IllegalArgumentException triggers the plain start.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                findViewById(R.id.logo),
                "logo");
        try {
            ActivityCompat.startActivity(this, loginActivity, options.toBundle());
        } catch (IllegalArgumentException e) {
            startActivity(loginActivity);
        }
    }
}
