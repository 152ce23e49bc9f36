/*
 * Shows a list of FAQ entries supplied by a subclass through getFaqs, once, when the screen is
 * created. Text links inside the entries report a key to onClickTextLink: "email" opens a mail to
 * the contact address and "uri" opens the social contact link, while any other key does nothing.
 */
package com.torbetia.alexandrov.library.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.FaqAdapter;
import com.torbetia.alexandrov.library.utils.ContactUtils;
import com.torbetia.alexandrov.library.utils.WidgetUtils;

import java.util.List;

abstract public class FaqActivity extends SidePanelActivity implements WidgetUtils.ITextLinkListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_faq);
        setTitlebarTitle(R.string.title_faq);

        FaqAdapter faqAdapter = new FaqAdapter(this, getFaqs());

        ListView lv = (ListView) findViewById(R.id.lv_faq);
        lv.setAdapter(faqAdapter);
    }

    @Override
    protected int getMenuId() {
        return R.id.di_faq;
    }

    abstract protected List<FaqAdapter.FaqItem> getFaqs();

    @Override
    public void onClickTextLink(View view, String uri) {
        switch (uri) {
            case "email":
                ContactUtils.writeEmail(this, getString(R.string.email_contact));
                break;
            case "uri":
                ContactUtils.contactSocial(this, getString(R.string.uri_contact));
                break;
        }
    }
}
