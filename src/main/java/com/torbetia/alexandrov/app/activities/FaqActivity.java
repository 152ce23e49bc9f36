/*
 * FAQ screen that pairs this app's question and answer string arrays with the library's image
 * array. It sends the "app" text link to a store page for a package named in resources and leaves
 * every other link to the library.
 */
package com.torbetia.alexandrov.app.activities;

import android.content.res.TypedArray;
import android.view.View;

import com.torbetia.alexandrov.library.adapters.FaqAdapter;
import com.torbetia.alexandrov.library.utils.PlayMarketUtils;

import java.util.ArrayList;
import java.util.List;

public class FaqActivity extends com.torbetia.alexandrov.library.activities.FaqActivity {
    @Override
    public void onClickTextLink(View view, String link) {
        switch (link) {
            case "app": {
                PlayMarketUtils.openPlayMarket(this, getString(com.torbetia.alexandrov.app.R.string.package_stalker));
            }
            break;
            default: {
                super.onClickTextLink(view, link);
            }
            break;
        }
    }

    @Override
    protected List<FaqAdapter.FaqItem> getFaqs() {
        String[] faqQuestions = getResources().getStringArray(com.torbetia.alexandrov.app.R.array.faq_questions);
        String[] faqAnswers = getResources().getStringArray(com.torbetia.alexandrov.app.R.array.faq_answers);
        TypedArray faqImages = getResources().obtainTypedArray(com.torbetia.alexandrov.library.R.array.faq_images);
        List<FaqAdapter.FaqItem> faqItems = new ArrayList<>();
        // Items follow the question count, so faq_answers needs at least as many entries. An index
        // with no image resource gives an imageId of 0.
        for (int i = 0; i < faqQuestions.length; i++) {
            FaqAdapter.FaqItem faqItem = new FaqAdapter.FaqItem();
            faqItem.question = faqQuestions[i];
            faqItem.answer = faqAnswers[i];
            faqItem.imageId = faqImages.getResourceId(i, 0);
            faqItems.add(faqItem);
        }
        // The TypedArray is recycled only after all ids are read, since getResourceId cannot be
        // used on it afterwards.
        faqImages.recycle();
        return faqItems;
    }
}
