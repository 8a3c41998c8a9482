/*
 * Shows today's date and weekday, and rotates through feed entries every five seconds, showing
 * each entry's feed name, icon and text. setEntries parses a JSON array into entries and starts a
 * Timer. Each tick is posted through a Handler to updateEntry, which shows the entry at index and
 * then advances it. A tap on the caption or content area hands the entry last shown to the
 * listener. The date is set on each attach, and the Timer is cancelled on detach.
 */
package com.talnotix.nissan.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotix.nissan.R;
import com.talnotix.nissan.model.FeedEntry;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.util.FeedManager;
import com.talnotix.nissan.util.ViewHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeSliderHeader extends LinearLayout {

    private HomeSliderHeaderListener listener;
    /**
     * Receives the tapped entry; with no listener set, taps do nothing.
     */
    public interface HomeSliderHeaderListener {
        public void onSelectNews(FeedEntry entry);
    }

    /**
     * Index of the entry updateEntry shows next. Right after a tick it is one past the entry on
     * screen, so it ranges from 0 to entries.size().
     */
    int index = 0;
    /**
     * Holds only entries with non-empty content, in the array's order.
     */
    ArrayList<FeedEntry> entries = new ArrayList<FeedEntry>();
    TextView dateText;
    TextView dayText;
    ImageView feedIcon;
    TextView feedNameText;
    TextView feedText;
    Timer timer;
    
    public HomeSliderHeader(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.part_home_header, this, true);

        dateText = (TextView)findViewById(R.id.dateText);
        dayText = (TextView)findViewById(R.id.dayText);
        feedIcon = (ImageView)findViewById(R.id.feedIcon);
        feedNameText = (TextView)findViewById(R.id.feedNameText);
        feedText = (TextView)findViewById(R.id.feedText);
        
        // The feed views stay hidden until the first updateEntry fills them, so no empty header
        // text shows before entries arrive.
        feedIcon.setVisibility(View.INVISIBLE);
        feedNameText.setVisibility(View.INVISIBLE);
        feedText.setVisibility(View.INVISIBLE);
        
        this.findViewById(R.id.newsCaptionWrap).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                onClickNews();
            }

        });
        this.findViewById(R.id.newsContentWrap).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                onClickNews();
            }
        });
        
        timer = new Timer();
    }

    public void setListener(HomeSliderHeaderListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // Calendar.MONTH counts from zero, hence the +1, so March 14 shows as 3/14. Locale.US is
        // fixed, so the weekday is always the English long name, such as Tuesday. The text is not
        // refreshed while the view stays attached.
        Calendar cal = Calendar.getInstance();
        
        // ここで、現在の日時を取得する
        String dateStr = String.format("%d/%d",
                cal.get(Calendar.MONTH)+1,
                cal.get(Calendar.DAY_OF_MONTH));
        dateText.setText(dateStr);
        
        // 曜日を文字列に
        String dayStr = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
        dayText.setText(dayStr);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The rotation ends with the view; setEntries makes a new timer.
        timer.cancel();
    }

    /**
     * The Handler is bound to the looper of the thread calling this method, so updateEntry runs on
     * that thread; the caller must be a looper thread such as the UI thread.
     */
    public void setEntries(JSONArray entriesArray) {
        
        // リセット
        this.entries.clear();
        index = 0;
        // A cancelled Timer cannot take new tasks, so a fresh one replaces it and only one
        // rotation ticks at a time.
        if (timer != null) {
            timer.cancel();
            timer = new Timer();
        }
        
        for (int i = 0; i < entriesArray.length(); i++) {
            try {
                // エントリを表す JSONObject を取得
                JSONObject obj = entriesArray.getJSONObject(i);
                
                // エントリを表す JSONObject を FeedEntry に変換して ArrayList に格納
                FeedEntry entry = FeedEntry.objectByJSONObject(obj);
                // An element that is not an object, or any exception while converting or reading
                // its content, is caught and skips that element.
                if (entry.content.length() < 1) continue;
                this.entries.add(entry);
                
            } catch (Exception e) {
                continue;
            }
        }
        
        final Handler handler = new Handler();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // 処理をUIスレッド上で行う
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        
                        updateEntry();
                    }
                    
                });
            }
        };
        // The first tick comes at once, then one every 5000 ms; ticks on an empty list change
        // nothing.
        timer.schedule(task, 0, 5000);//5秒に一度
    }
    
    void onClickNews() {
        // updateEntry has already advanced index past the displayed entry, so the one before it
        // is opened. On an empty list the catch drops the tap.
        if (entries.size() <= index) index = 0;
        try {
            FeedEntry entry = entries.get((index + entries.size() - 1) % entries.size());
            if (listener != null) { listener.onSelectNews(entry); }
        } catch (Exception e) {}
    }
    
    void updateEntry() {
        if (entries.size() < 1) return;

        // Wraps after the last entry: with three entries the order is 0, 1, 2, then index 3 resets
        // to 0.
        if (entries.size() <= index) index = 0;
        
        FeedEntry entry = entries.get(index);
        // An unknown feed id shows dashes and leaves the icon as it was.
        FeedInfo feedInfo = FeedManager.getInstance().getFeedById(entry.feedId);
        if (feedInfo != null) {
            feedNameText.setText(feedInfo.title);
            ViewHelper.downloadImage(feedIcon, feedInfo.icon);
        } else {
            feedNameText.setText("-----");
        }
        // Line breaks are dropped so the text shows as one run.
        feedText.setText(entry.content.replace("\n", ""));
        
        feedIcon.setVisibility(View.VISIBLE);
        feedNameText.setVisibility(View.VISIBLE);
        feedText.setVisibility(View.VISIBLE);

        index++;
    }
}
