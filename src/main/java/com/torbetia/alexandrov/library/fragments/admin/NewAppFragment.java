/*
 * Admin screen showing one ad creative, passed in as JSON, and counting its impressions and clicks
 * in settings. getInstance serializes the Creo into the arguments, onCreate restores it, and
 * onAttach requires the host to implement NewAppCallback. Once the image view has a width, loadAd
 * fetches the picture with Picasso at that width and records the impression under creo_shown.
 * Tapping the image moves to the next step, opens the ad URL and appends the creo to creo_clicked.
 * The callback is told of each opening, click and close.
 */
package com.torbetia.alexandrov.library.fragments.admin;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.AdminActivity;
import com.torbetia.alexandrov.library.callback.NewAppCallback;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.utils.SoftUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NewAppFragment extends Fragment {
    public static String ARG_CREO = "ARG_CREO";

    private NewAppCallback newAppCallback = null;
    private AppInfo.Creo creo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments creo stays null, and loadAd then loads and records nothing.
            creo = new Gson().fromJson(getArguments().getString(ARG_CREO), AppInfo.Creo.class);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof NewAppCallback) {
            newAppCallback = (NewAppCallback) context;
        } else {
            // Throwing here means newAppCallback is set for every fragment that gets attached.
            throw new RuntimeException(context.toString() + " must implement NewAppFragment.Callback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_app_new, container, false);
        LibraryApplication.getInstance().getSettingsManager();

        ImageView imgAd = view.findViewById(R.id.iv_ad);
        imgAd.setOnClickListener(v -> download());

        // A freshly inflated view usually has width 0, so loading waits for the first layout; the
        // listener removes itself so the ad loads and is counted once per view.
        int viewWidth = imgAd.getMeasuredWidth();
        if (viewWidth > 0) {
            loadAd(imgAd, viewWidth);
        } else {
            imgAd.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    view.removeOnLayoutChangeListener(this);
                    // right minus left is the laid-out width, e.g. 0 to 720 gives 720.
                    loadAd((ImageView) view, right - left);
                }
            });
        }

        View btnClose = view.findViewById(R.id.iv_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAdminActivity().performNextStep();
                if (newAppCallback != null) {
                    newAppCallback.advShowed();
                }
            }
        });

        return view;
    }

    protected void loadAd(ImageView imv, int viewWidth) {
        if (creo != null) {
            Picasso.get()
                    .load(creo.imageLink)
                    .resize(viewWidth, 0)
                    .into(imv);
            // The impression is recorded as soon as the load is requested, not when the image
            // arrives.
            changeFrequency();
        }
    }

    private void changeFrequency() {
        LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
        Gson gson = new Gson();
        // A missing or empty setting gives an empty list.
        ArrayList<AppInfo.Creo> list = getCreoList((String) settingsManager.get("creo_shown"), gson);
        int index = -1;
        AppInfo.Creo shownCreo = null;
        for (int i = 0; i < list.size(); i++) {
            // Creos match on equal imageLink and adUrl; TextUtils.equals treats two null adUrls as
            // equal.
            if (list.get(i).imageLink.equals(creo.imageLink) && TextUtils.equals(list.get(i).adUrl, creo.adUrl)) {
                index = i;
                shownCreo = list.get(i);
                break;
            }
        }

        // A first showing stores this creo with frequency 1; a repeat takes the stored entry, adds
        // one (e.g. 3 becomes 4) and moves it to the end, so the most recently shown creo is last.
        if (index == -1) {
            shownCreo = creo;
            shownCreo.frequency = 1;
        } else {
            shownCreo.frequency = shownCreo.frequency + 1;
            list.remove(index);
        }
        list.add(shownCreo);

        settingsManager.set("creo_shown", gson.toJson(list));

        if (newAppCallback != null) {
            newAppCallback.advOpened();
        }
    }

    private void download() {
        AdminActivity activity = getAdminActivity();
        activity.performNextStep();

        // Without an adUrl the tap only advances the step and records no click.
        if (!TextUtils.isEmpty(creo.adUrl)) {
            SoftUtils.openUri(activity, creo.adUrl);
            changeClicked();
        }
    }

    private void changeClicked() {
        LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
        Gson gson = new Gson();
        ArrayList<AppInfo.Creo> list = getCreoList((String) settingsManager.get("creo_clicked"), gson);
        // Clicks are appended without merging, so each click adds another entry, even for the same
        // creo.
        list.add(creo);
        settingsManager.set("creo_clicked", gson.toJson(list));

        if (newAppCallback != null) {
            newAppCallback.advClicked();
        }
    }

    private ArrayList<AppInfo.Creo> getCreoList(String fromPrefs, Gson gson) {
        if (fromPrefs != null && !fromPrefs.isEmpty()) {
            // The TypeToken keeps the element type, so Gson builds Creo objects rather than
            // generic maps.
            return gson.fromJson(fromPrefs, new TypeToken<ArrayList<AppInfo.Creo>>() {}.getType());
        }
        return new ArrayList<>();
    }

    private AdminActivity getAdminActivity() {
        return (AdminActivity) getActivity();
    }


    /**
     * The creo travels as JSON in the arguments, which the fragment keeps when it is recreated.
     */
    public static NewAppFragment getInstance(AppInfo.Creo creo) {
        Gson gson = new Gson();
        String inputString = gson.toJson(creo);
        NewAppFragment f = new NewAppFragment();
        Bundle b = new Bundle();
        b.putString(ARG_CREO, inputString);
        f.setArguments(b);
        return f;
    }
}
