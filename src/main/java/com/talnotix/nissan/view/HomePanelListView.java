/*
 * Builds a home screen grid of panels from a JSON array, two per row, with the hot topics button
 * always in the first slot. setPanels clears the view and adds rows through getLineContainer,
 * which follows each row with a 2-pixel gray divider. getPanel turns each JSON object into a
 * colored HomePanelView, and a tap on it reaches the listener as a web, feed or app selection. The
 * shared vertical border bitmap serves as a panel's sizing image, so each panel is at least that
 * tall. The hot topics button is created once and moved into every rebuilt grid.
 */
package com.talnotix.nissan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talnotix.nissan.R;
import com.talnotix.nissan.util.ViewHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePanelListView extends LinearLayout {
    /**
     * Incremented for each row created and never reset by setPanels, so it keeps growing across
     * rebuilds.
     */
    int lineCounter = 0;
    /**
     * Cached by getVerticalBorderDrawable and reused for every panel sizing image and every
     * vertical border.
     */
    private Drawable _verticalBorderImage;

    /**
     * A panel cell in which a narrow sizing image sets the height and a centered image shows the
     * downloaded artwork over the background color.
     */
    class HomePanelView extends FrameLayout {
        ImageView _sizeImage;
        ImageView _centerImage;

        public HomePanelView(Context context, AttributeSet attrs) {
            super(context, attrs);
            buildViews();
        }

        public void setFillImage() {
            setBackgroundResource(R.drawable.panel_bg_repeat);
        }

        void buildViews() {
            setForegroundGravity(Gravity.CENTER);
            // invisible image that gives the panel its height
            _sizeImage = new ImageView(getContext());
            // One pixel wide, so it adds height but almost no width; the FrameLayout wraps to its
            // tallest child.
            _sizeImage.setLayoutParams(new LayoutParams(1,
                    LayoutParams.WRAP_CONTENT));
            addView(_sizeImage);

            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;

            _centerImage = new ImageView(getContext());
            _centerImage.setLayoutParams(params);
            // FIT_CENTER scales the downloaded image to fit the bounds while keeping its aspect
            // ratio.
            _centerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(_centerImage);
        }

        void applySizeForImage(Drawable image) {
            _sizeImage.setImageDrawable(image);
        }

        void loadImage(String url) {
            ViewHelper.downloadImage(_centerImage, url);
        }
    }

    public HomeHotTopicsView hottopicsButton;

    public interface HomePanelListViewListener {
        public void onHotTopicSelect();

        public void onWebPanelSelect(String panelName, String panelURL);

        public void onAppPanelSelect(String panelName, String panelScheme,
                                     String panelStroe);

        public void onFeedPanelSelect(String panelName, String panelFeedId);
    }

    public void setListener(HomePanelListViewListener _listener) {
        panelEventLisener = _listener;
    }

    public HomePanelListViewListener panelEventLisener;

    public HomePanelListView(Context context, AttributeSet attrs) {

        super(context, attrs);
        buildViews();

    }

    void buildViews() {
        // Created once and kept across setPanels calls. It gets the same half-width weight as a
        // panel.
        hottopicsButton = new HomeHotTopicsView(getContext(), null);
        hottopicsButton.setLayoutParams(getPanelLayoutParams());
        hottopicsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (panelEventLisener != null) {
                    panelEventLisener.onHotTopicSelect();
                }
            }
        });

    }

    public void setHotTopics(JSONArray array) {
        hottopicsButton.setHotTopics(array);
    }

    public void setPanels(JSONArray array) {

        // A view that still has a parent cannot be added again, so the button's previous row is
        // emptied before it is reused.
        if (hottopicsButton.getParent() != null) {
            ((LinearLayout) hottopicsButton.getParent()).removeAllViews();
        }
        removeAllViews();
        LinearLayout line = null;
        line = getLineContainer();
        line.addView(hottopicsButton);
        line.addView(getVerticalBorder());

        // two panels per line; the hot topics button takes the first slot
        int panelCounter = 1;
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                View panel = getPanel(obj, panelCounter);
                // Objects that getPanel rejects return null and take no slot.
                if (panel != null) {
                    if (line == null) {
                        line = getLineContainer();
                    }
                    panel.setLayoutParams(getPanelLayoutParams());
                    line.addView(panel);
                    panelCounter++;
                    // panelCounter counts filled slots, including the button. Example: the first
                    // panel raises it to 2 and closes the row. The next panel opens a new row,
                    // raises it to 3 and gets a border after it. The one after that raises it to 4
                    // and closes that row.
                    if (panelCounter % 2 == 0) {
                        line = null;
                    }
                    if (panelCounter % 2 == 1) {
                        line.addView(getVerticalBorder());
                    }
                }
            } catch (Exception e) {
                // A failing entry is only logged, and later entries still fill the slots.
                e.printStackTrace();
            }
        }
        // fill the empty second slot of the last line
        if(panelCounter %2 == 1) {
            // With no usable panels, panelCounter stays 1 and this filler completes the button's
            // row.
            HomePanelView panel = new HomePanelView(getContext(), null);
            panel.setBackgroundColor(Color.TRANSPARENT);
            panel.applySizeForImage(getVerticalBorderDrawable());
            panel.setFillImage();
            panel.setLayoutParams(getPanelLayoutParams());
            line.addView(panel);
        }
    }

    private LinearLayout getLineContainer() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        // A weight sum of 10, with each panel weighted 5, splits a row into two equal halves. The
        // 2-pixel borders have no weight, so their width is taken before the halves are divided.
        layout.setWeightSum(10);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        addView(layout);
        // Every row is followed by its own full-width, 2-pixel gray divider added to this view.
        View border = new View(getContext(), null, R.style.border);
        border.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 2));
        border.setBackgroundColor(Color.rgb(200, 200, 200));
        addView(border);
        lineCounter++;
        return layout;
    }

    private LinearLayout.LayoutParams getPanelLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 5f);
        return params;
    }

    private View getVerticalBorder() {
        ImageView border = new ImageView(getContext(), null,
                R.style.border_vertical);
        border.setImageDrawable(getVerticalBorderDrawable());
        border.setLayoutParams(new LinearLayout.LayoutParams(2,
                LayoutParams.WRAP_CONTENT));
        border.setBackgroundColor(Color.rgb(200, 200, 200));
        return border;
    }

    /**
     * Returns null when "url" is missing. It also returns null when "url" is empty and the
     * "android" object, its "store" or its "url" is missing, or when the store is empty. A missing
     * "feed" becomes an empty string through optString.
     */
    private View getPanel(JSONObject obj, int panelCount) {
        String url = null;
        String store = null;
        String scheme = null;
        String feed = null;
        HomePanelView panel = null;
        try {
            url = obj.getString("url");
            // panels without a web url open an app or a feed
            if (url == null || url.length() < 1) {
                JSONObject androidObj = obj.getJSONObject("android");
                store = androidObj.getString("store");
                scheme = androidObj.getString("url");
                feed = androidObj.optString("feed");

                if (store.length() < 1)
                    return null;
            }
        } catch (Exception e) {
            return panel;
        }
        // The first failure in the block below skips the remaining reads, and each skipped value
        // keeps its default: name and image null, and color 0, which is fully transparent.
        String name = null;
        int color = 0;

        String image = null;
        try {
            name = obj.getString("name");
            JSONArray colorArray = obj.getJSONArray("background");
            // The first three values of the array are used as red, green and blue.
            color = Color.rgb(colorArray.getInt(0), colorArray.getInt(1),
                    colorArray.getInt(2));

            image = obj.getString("image");
        } catch (Exception e) {
            e.printStackTrace();
        }

        panel = new HomePanelView(getContext(), null);

        panel.setBackgroundColor(color);
        panel.applySizeForImage(getVerticalBorderDrawable());
        panel.loadImage(image);

        // Copied into effectively final locals so the anonymous click listener can capture them.
        String panelName = name;
        String panelURL = url;
        String panelStroe = store;
        String panelScheme = scheme;
        String panelFeed = feed;
        panel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (panelEventLisener != null) {
                    // A non-empty web URL wins, then a non-empty feed id, and otherwise the app
                    // scheme and store are used. Example: a panel with an empty url and feed "x"
                    // opens as a feed even though it also has a store.
                    if (panelURL != null && panelURL.length() > 0) {
                        panelEventLisener
                                .onWebPanelSelect(panelName, panelURL);
                    } else if (panelFeed != null && panelFeed.length() > 0) {
                        panelEventLisener.onFeedPanelSelect(panelName,
                                panelFeed);
                    } else {
                        panelEventLisener.onAppPanelSelect(panelName,
                                panelScheme, panelStroe);
                    }
                }
            }
        });
        return panel;
    }

    /**
     * The bitmap is decoded only on first use, and the cached drawable is returned after that. The
     * second decoded bitmap is used only for the size log line.
     */
    private Drawable getVerticalBorderDrawable() {
        if (_verticalBorderImage == null) {
            _verticalBorderImage = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(),
                            R.drawable.home_vborder));
            Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                    R.drawable.home_vborder);
            Log.d("Nissan",
                    "vborderSize=" + bmp.getWidth() + "," + bmp.getHeight());

        }
        return _verticalBorderImage;
    }

}
