/*
 * Shows the text of the license.txt asset in textView under the license title, hides the right
 * header button and records the "/Info/License" view on every resume.
 */
package com.talnotix.nissan.activity;

import android.content.res.AssetManager;
import android.view.View;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.talnotix.nissan.ActivityBase;
import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.R;
import com.talnotix.nissan.util.ViewHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * ライセンス情報.
 */
@EActivity(R.layout.view_license)
public class LicenseInfoActivity extends ActivityBase {
    @ViewById
    TextView textView;

    @AfterViews
    void initView() {
        ViewHelper.setTitle(this, R.string.text_license);
        findViewById(R.id.headerRightButton).setVisibility(View.GONE);
        textView.setText(getTextFromAssets("license.txt"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        NissanApplication.trackView(this, "/Info/License");
    }

    @Click
    void headerBackButtonClicked() {
        finish();
    }


    /**
     * テキストファイルを読み込んで返す.
     *
     * @param filename アセット内のファイル名
     * @return ファイルの内容
     */
    String getTextFromAssets(String filename) {

        // Each line is read without its terminator and written back with "\n", so line ends come
        // out uniform. For example, "a\r\nb" becomes "a\nb\n", and the result always ends with a
        // newline unless it is empty.
        final StringBuilder result = new StringBuilder();

        final AssetManager as = getResources().getAssets();

        // try-with-resources closes the reader and the asset stream even when reading fails.
        try (InputStream is = as.open(filename);
                BufferedReader br = new BufferedReader(new InputStreamReader(is))) {

            // 一行ずつ読み込む
            String str = null;
            while ((str = br.readLine()) != null) {
                result.append(str + "\n");
            }

        } catch (Exception ex) {
        }

        // Any exception is swallowed, so a missing asset gives an empty string, and a read error
        // gives the lines read up to that point.
        return result.toString();
    }

}
