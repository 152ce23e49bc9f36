package com.torbetia.alexandrov.library;

import static com.torbetia.alexandrov.AppHost.settings;
import static com.torbetia.alexandrov.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbetia.alexandrov.AppHost;
import com.torbetia.alexandrov.app.activities.AppAdminActivity;
import com.torbetia.alexandrov.library.activities.ProfileActivity;
import com.torbetia.alexandrov.library.activities.authorization.LoginActivity;
import com.torbetia.alexandrov.library.activities.authorization.RegisterActivity;
import com.torbetia.alexandrov.library.api.call.GetUserApiCall;
import com.torbetia.alexandrov.library.api.call.LoginApiCall;
import com.torbetia.alexandrov.library.api.call.RegisterApiCall;
import com.torbetia.alexandrov.library.api.model.User;
import com.torbetia.alexandrov.library.db.StatisticsDbHelper;
import com.torbetia.alexandrov.library.model.Statistics;
import com.torbetia.alexandrov.library.utils.UserUtils;
import com.torbetia.alexandrov.library.widget.EditWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Test
    public void registerFromTheLoginScreenSignsTheNewUserIn() {
        AppHost.start();
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.btn_login).performClick();
        Activity login = AppHost.follow(profile);
        login.findViewById(R.id.tv_register).performClick();
        Activity register = AppHost.follow(login);
        assertEquals(RegisterActivity.class, register.getClass());

        String email = newEmail();
        fill(register, "Ada Holt", "ada", email, "secret1");
        register.findViewById(R.id.btn_register).performClick();
        AppHost.runUntil(register::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("Ada Holt", UserUtils.getUser().name);
        assertEquals("ada", UserUtils.getUser().nick);
        assertNotNull(settings().get("token"));

        // Same e-mail again: the server's refusal shows as a toast and the screen stays open.
        Activity again = AppHost.startActivity(new Intent(login, RegisterActivity.class));
        fill(again, "Ada Other", "ada2", email, "secret2");
        again.findViewById(R.id.btn_register).performClick();
        assertEquals("This e-mail is already registered", AppHost.toast(10000));
        assertFalse(again.isFinishing());
    }

    @Test
    public void loginFromTheProfileStoresTokensAndUserAndShowsAWrongPassword() {
        AppHost.start();
        String email = newEmail();
        register(email, "Ben Marsh", "ben");
        ProfileActivity profile = openProfile();
        assertEquals(profile.getString(R.string.anonymous_user), text(profile, R.id.tv_name));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.iv_edit).getVisibility());

        profile.findViewById(R.id.btn_login).performClick();
        // The intent is peeked before following the profile, so the login result can be fed back
        // to the profile later.
        Intent loginIntent = shadowOf(profile).peekNextStartedActivityForResult().intent;
        Activity login = AppHost.follow(profile);
        type(login, R.id.w_email, email);
        type(login, R.id.w_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Wrong e-mail or password", AppHost.toast(10000));
        assertFalse(login.isFinishing());
        assertFalse(UserUtils.isLoggedIn());

        type(login, R.id.w_password, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        AppHost.runUntil(login::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNotNull(settings().get("token"));
        assertNotNull(settings().get("refresh_token"));
        assertEquals("ben", UserUtils.getUser().nick);

        // Only when the RESULT_OK is delivered does the profile redraw with the signed-in user.
        shadowOf(profile).receiveResult(loginIntent, Activity.RESULT_OK, null);
        assertEquals("Ben Marsh", text(profile, R.id.tv_name));
        assertEquals("ben", text(profile, R.id.tv_nick));
        assertEquals(View.GONE, profile.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.iv_edit).getVisibility());
    }

    @Test
    public void validateRefusesEachEmptyField() {
        AppHost.start();
        Activity login = AppHost.startActivity(new Intent(AppHost.app(), LoginActivity.class));
        // Each pair leaves one field empty. The screen must neither finish nor show a toast.
        String[][] logins = {{"", "secret1"}, {newEmail(), ""}};
        for (String[] values : logins) {
            type(login, R.id.w_email, values[0]);
            type(login, R.id.w_password, values[1]);
            login.findViewById(R.id.btn_login).performClick();
            AppHost.run(500);
            assertNull(ShadowToast.getTextOfLatestToast());
            assertFalse(login.isFinishing());
        }

        Activity register = AppHost.startActivity(new Intent(AppHost.app(), RegisterActivity.class));
        // Name, e-mail and password are left empty in turn; nick is always filled.
        String[][] registers = {{"", "nick", newEmail(), "secret1"}, {"Name", "nick", "", "secret1"},
                {"Name", "nick", newEmail(), ""}};
        for (String[] values : registers) {
            fill(register, values[0], values[1], values[2], values[3]);
            register.findViewById(R.id.btn_register).performClick();
            AppHost.run(500);
            assertNull(ShadowToast.getTextOfLatestToast());
            assertFalse(register.isFinishing());
        }
    }

    @Test
    public void splashRefreshesTheTokenOrSignsOutWhenTheRefreshFails() {
        AppHost.start();
        signUp("cleo");
        String token = settings().get("token");
        Activity splash = Robolectric.buildActivity(AppAdminActivity.class).setup().get();
        // A valid refresh token lets the splash replace the stored token, and the user stays
        // signed in.
        AppHost.runUntil(() -> !token.equals(settings().get("token")), 10000);
        assertTrue(UserUtils.isLoggedIn());
        splash.finish();

        // A refresh the server rejects signs the user out, which clears both tokens.
        settings().set("refresh_token", "expired");
        Robolectric.buildActivity(AppAdminActivity.class).setup();
        AppHost.runUntil(() -> !UserUtils.isLoggedIn(), 10000);
        assertNull(settings().get("token"));
        assertNull(settings().get("refresh_token"));
    }

    @Test
    public void profileShowsTheUsersStatisticsWithWholeHoursOfReading() {
        AppHost.start();
        signUp("dora");
        Statistics statistics = new Statistics("dora");
        statistics.readBooks = 3;
        statistics.readPages = 540;
        statistics.readTime = (27 * 60 + 5) * 60 + 30; // 27 h 5 min 30 s
        new StatisticsDbHelper().set(statistics);

        ProfileActivity profile = openProfile();
        assertEquals("Dora Lane", text(profile, R.id.tv_name));
        RecyclerView list = profile.findViewById(R.id.rv_list);
        assertEquals(4, list.getAdapter().getItemCount());
        // 19.9 is pages per hour: 540 / (97530 s / 3600) = 540 / 27.09 ≈ 19.93. The time shows
        // whole hours and minutes and drops the 30 s.
        String[] values = {"3", "540", "19.9", "27 h 5 min"};
        for (int i = 0; i < values.length; i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            assertEquals(values[i], ((TextView) holder.itemView.findViewById(R.id.tv_value)).getText().toString());
        }
    }

    @Test
    public void avatarPickedFromTheGalleryIsUploadedAndShown() throws IOException {
        AppHost.start();
        signUp("emil");
        ProfileActivity profile = openProfile();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.iv_panel_edit).getVisibility());

        profile.findViewById(R.id.iv_edit).performClick();
        // The edit icon asks for READ first; only once it is granted does the gallery pick start.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(profile).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        profile.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // The panel's edit icon also opens the gallery. Its intent is peeked, not taken, because
        // it is answered with the picked image below.
        profile.findViewById(R.id.iv_panel_edit).performClick();
        pick = shadowOf(profile).peekNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(profile.getContentResolver()).registerInputStream(image,
                new FileInputStream("stubs/data/host/covers/lantern_keeper.png"));
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));

        // The wait holds until the uploaded URL is set and both avatar views show a bitmap instead
        // of the placeholder resource.
        AppHost.runUntil(() -> UserUtils.getUser().avatarUrl != null && isBitmap(profile, R.id.iv_avatar)
                && isBitmap(profile, R.id.iv_panel_avatar), 15000);
        User user = UserUtils.getUser();
        assertTrue(user.avatarUrl.endsWith("/avatar/" + user.id));
        File cache = new File(profile.getFilesDir(), "avatar_cache");
        // Two cached files are expected, both named after the user's nick.
        AppHost.runUntil(() -> cache.list() != null && cache.list().length == 2, 5000);
        for (String name : cache.list())
            assertTrue(name, name.startsWith("emil_"));
    }

    private static boolean isBitmap(Activity activity, int id) {
        ImageView view = activity.findViewById(id);
        // A resource id of -1 means the drawable was not loaded from a resource, so it is the
        // downloaded image.
        return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() == -1;
    }

    /** The profile as the side panel opens it: the main menu with command 8. */
    private static ProfileActivity openProfile() {
        return (ProfileActivity) AppHost.openFromMenu(8);
    }

    /** An account made and signed in through the app's own API calls. */
    private static void signUp(String nick) {
        String email = newEmail();
        // The display name is built from the nick: "dora" gives "Dora Lane".
        register(email, Character.toUpperCase(nick.charAt(0)) + nick.substring(1) + " Lane", nick);
        // An array, so the anonymous calls can count. The user fetch only starts after the login
        // ends, so the count reaches 1 only when both are done.
        int[] ended = {0};
        new LoginApiCall(email, "secret1") {
            @Override
            protected void end() {
                super.end();
                new GetUserApiCall() {
                    @Override
                    protected void end() {
                        super.end();
                        ended[0]++;
                    }
                }.execute();
            }
        }.execute();
        AppHost.runUntil(() -> ended[0] == 1, 10000);
        assertEquals(nick, UserUtils.getUser().nick);
    }

    private static void register(String email, String name, String nick) {
        int[] ended = {0};
        new RegisterApiCall(email, "secret1", name, nick) {
            @Override
            protected void end() {
                super.end();
                ended[0]++;
            }
        }.execute();
        AppHost.runUntil(() -> ended[0] == 1, 10000);
    }

    private static String newEmail() {
        // nanoTime keeps each address unique, so no registration hits "already registered" by
        // accident.
        return "reader" + System.nanoTime() + "@mail.example";
    }

    private static void fill(Activity register, String name, String nick, String email, String password) {
        type(register, R.id.w_name, name);
        type(register, R.id.w_nick, nick);
        type(register, R.id.w_email, email);
        type(register, R.id.w_password, password);
    }

    /**
     * Sets the value directly on the EditWidget, with no key events.
     */
    private static void type(Activity activity, int id, String value) {
        ((EditWidget) activity.findViewById(id)).setValue(value);
    }
}
