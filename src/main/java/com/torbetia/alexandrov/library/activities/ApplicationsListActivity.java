/*
 * Lists applications and opens a preview for the one picked. onCreate loads every record once into
 * m_apps, then shows an ApplicationListFragment, which gets the list when it reports its creation
 * through onFragmentCreated. Picking an item starts ApplicationPreviewActivity for a result. On
 * return, the record is reloaded from the database, written over its slot in m_apps and the
 * fragment is told to redraw it.
 */
package com.torbetia.alexandrov.library.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.db.ApplicationDbHelper;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.fragments.application.ApplicationListFragment;
import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.model.data.ApplicationArray;

public class ApplicationsListActivity extends SidePanelActivity implements ApplicationListFragment.IApplicationListListener {

    protected ApplicationArray m_apps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_apps_list);

        // Must run before showListFragment, because the fragment's creation callback hands m_apps
        // to it.
        m_apps = new ApplicationDbHelper().getAll();

        setTitlebarTitle(R.string.title_book_apps);

        showListFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both results of the preview, back-out and download, carry the application.
        if (requestCode == ApplicationPreviewActivity.REQUEST_CODE && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                Application app = bundle.getParcelable(ApplicationPreviewActivity.INTENT_PARAM_APPLICATION);
                if (app != null) {
                    // Reloading picks up what the preview saved, such as the viewed mark, rather
                    // than trusting the parceled copy.
                    app = new ApplicationDbHelper().get(app);

                    // indexOf matches through Application's equals. A record not found gives -1,
                    // leaves the list untouched and is still passed to refreshApplication.
                    int index = m_apps.indexOf(app);
                    if (index >= 0) {
                        m_apps.set(index, app);
                    }

                    // refresh fragment
                    refreshApplication(app);
                }
            }
        }
    }

    @Override
    protected int getMenuId() {
        // Tells the side-panel base which menu item stands for this screen.
        return R.id.di_applications;
    }

    // /////////////////////////////////////////////////////////////////////////
    // ApplicationListFragment.IApplicationListListener
    // /////////////////////////////////////////////////////////////////////////
    @Override
    public void onFragmentCreated(BaseFragment fragment) {
        ((ApplicationListFragment) fragment).setApplicationList(m_apps);
    }

    @Override
    public void onApplicationSelected(Application app) {

        Intent intent = ApplicationPreviewActivity.getStartIntent(this, app);
        // REQUEST_CODE is what lets onActivityResult pick out the preview's result.
        startActivityForResult(intent, ApplicationPreviewActivity.REQUEST_CODE);
    }

    protected void refreshApplication(Application app) {
        getListFragment().refreshApplication(app);
    }

    // /////////////////////////////////////////////////////////////////////////
    // List fragment
    // /////////////////////////////////////////////////////////////////////////

    protected void showListFragment() {
        FragmentManager fm = getSupportFragmentManager();
        ApplicationListFragment applicationListFragment = ApplicationListFragment.newInstance();
        // replace leaves a single list fragment in the container even if this runs again. commit
        // is asynchronous, so the fragment is not yet findable when this returns.
        fm.beginTransaction().replace(R.id.fragment_app_list, applicationListFragment).commit();
    }

    protected ApplicationListFragment getListFragment() {
        // Looked up by container id instead of a stored reference, so it also finds a fragment the
        // framework recreated.
        return (ApplicationListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_app_list);
    }
}
