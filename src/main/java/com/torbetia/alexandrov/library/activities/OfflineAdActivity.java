/*
 * Shows a full-screen ad, passed as a Parcelable in the extras, with a countdown that blocks Back
 * until it reaches zero. A Timer ticks once a second on the UI thread, lowering m_time and the
 * progress view; at zero it hides the progress and shows the close icon. The timer is stopped in
 * onPause and restarted in onResume with the seconds that remain. Following the ad link sets the
 * countdown to zero, and OfflineAdChannel is told when the screen is created and destroyed.
 */
package com.torbetia.alexandrov.library.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.ad.OfflineAdChannel;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.utils.AdUtils;
import com.torbetia.alexandrov.library.utils.SoftUtils;
import com.torbetia.alexandrov.library.widget.AppButton;
import com.torbetia.alexandrov.library.widget.ProgressView;

import java.util.Timer;
import java.util.TimerTask;

public class OfflineAdActivity extends AppCompatActivity {
    private static final String INTENT_PARAM_AD = "ad";

    ProgressView vProgress;
    ImageView ivClose;

    private Ad m_ad;

    private Timer m_timer = null;
    /**
     * Seconds left before the ad can be closed; it starts equal to the progress maximum of 5.
     */
    private int m_time = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_ad);

        // Needs the extras bundle built by getStartIntent; without it getExtras returns null.
        m_ad = getIntent().getExtras().getParcelable(INTENT_PARAM_AD);

        vProgress = (ProgressView) findViewById(R.id.v_progress);
        vProgress.setMaxValue(5);
        vProgress.setValue(m_time);

        ivClose = (ImageView) findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView ivAd = (ImageView) findViewById(R.id.iv_ad);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Scales the cover to fit inside the screen's pixel size while keeping its aspect ratio.
        AdUtils.loadAdCover(this, m_ad)
                .resize(displayMetrics.widthPixels, displayMetrics.heightPixels)
                .centerInside()
                .into(ivAd);

        AppButton btnFollow = (AppButton) findViewById(R.id.btn_follow);
        btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Following the link sets the countdown to zero, so Back works at once and the
                // close icon is shown when the user comes back (onResume).
                if (SoftUtils.openUri(OfflineAdActivity.this, m_ad.link)) {
                    m_time = 0;
                }
            }
        });

        OfflineAdChannel.onAdActivityCreate(this);
    }

    @Override
    protected void onDestroy() {
        OfflineAdChannel.onAdActivityDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timer is started again on each resume, with whatever seconds remain after a pause;
        // with none left (the link was followed) the close icon is shown.
        if (m_time > 0) {
            startTimer();
        } else {
            vProgress.setVisibility(View.INVISIBLE);
            ivClose.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        stopTimer();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // While seconds remain, Back does nothing; the close icon calls this method, so it only
        // works once the countdown has ended.
        if (m_time <= 0) {
            super.onBackPressed();
        }
    }

    private void startTimer() {
        m_timer = new Timer();
        // The first tick comes after 1000 ms and then one every 1000 ms. Views are changed through
        // runOnUiThread because TimerTask runs on the Timer's own thread. Example: from 5, four
        // ticks show 4, 3, 2, 1, and the fifth reaches 0 and shows the close icon.
        m_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_time--;
                        if (m_time > 0) {
                            vProgress.setValue(m_time);
                        } else {
                            stopTimer();
                            vProgress.setVisibility(View.INVISIBLE);
                            ivClose.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    private void stopTimer() {
        // Cancelling drops all scheduled ticks, and nulling the field makes a repeat call do
        // nothing; it is called both from onPause and from the last tick.
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
    }

    public static Intent getStartIntent(Context context, Ad ad) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(OfflineAdActivity.INTENT_PARAM_AD, ad);

        Intent intent = new Intent(context, OfflineAdActivity.class);
        intent.putExtras(bundle);
        return intent;
    }
}
