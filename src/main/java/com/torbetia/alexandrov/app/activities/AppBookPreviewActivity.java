/*
 * Book preview screen that decides whether to show an ad on download, with a static factory that
 * builds its launch intent from a book.
 */
package com.torbetia.alexandrov.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torbetia.alexandrov.library.activities.BookPreviewActivity;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.model.data.BookInfo;

public class AppBookPreviewActivity extends BookPreviewActivity {
    @Override
    protected boolean isAdOnDownload() {
        int bookDownloadPercent = getLibrarySettingsManager().getObject("app_info", AppInfo.class, true).adSetting.bookDownloadPercent;
        // An ad is shown when bookDownloadPercent is 100 or the cycle number is odd. For example,
        // percent 50 with cycle 3 gives true, and with cycle 4 gives false.
        return bookDownloadPercent == 100 || m_bookInfo.cycleNumber % 2 != 0;
    }

    public static Intent getStartIntent(Context context, BookInfo bookInfo){
        Bundle data = createStartIntentData(bookInfo);
        Intent intent = new Intent(context, AppBookPreviewActivity.class);
        intent.putExtras(data);
        return intent;
    }
}
