/*
 * Scrolls a row of entry images sideways without end, with no scrolling by the user. setImages
 * turns a JSON array into image views, each showing a placeholder until its image downloads.
 * layoutPages sizes them to item_width, which onSizeChanged derives from the height, and then
 * setImages calls start. On newer API levels each scroll step is an ObjectAnimator whose end
 * starts the next step; on older levels a Timer posts fixed scrollTo steps. onScrollChanged moves
 * the leading image to the end whenever the offset reaches one item width, so the strip loops, and
 * tapping an image hands its entry to the listener.
 */
package com.talnotix.nissan.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talnotix.nissan.R;
import com.talnotix.nissan.model.FeedEntry;
import com.talnotix.nissan.util.ViewHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeSliderShowView extends HorizontalScrollView {

    private HomeSliderShowViewListener listener;
    public interface HomeSliderShowViewListener {
        public void onSelectImage(FeedEntry entry);
    }

    LinearLayout layout;
    /**
     * Pixels per step and milliseconds per step; onSizeChanged replaces both according to the API
     * level.
     */
    int SCROLL_STEP = 10;
    int SCROLL_DURATION = 1000;
    /**
     * Width given to every image; 0 until the first size change.
     */
    int item_width = 0;

    class IndexImageView extends ImageView {
        public int index = -1;
        public IndexImageView(Context context) {
            super(context);
        }
    }
    
    public HomeSliderShowView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        
        this.setFadingEdgeLength(0);
        this.setHorizontalScrollBarEnabled(false);
        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // スクロールできないようにする為に消費
                return true;
            }
        });
        
        // The scroll view's only child; its width wraps the images laid side by side.
        layout = new LinearLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(layout);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Width is 195/130 of the height in integer arithmetic: h = 260 gives 390, and h = 100
        // gives 150.
        item_width = h * 195 / 130;
        
        // Newer levels animate 15 px over 100 ms per step; older ones jump 3 px every 66 ms,
        // because 1000 / 15 truncates to 66.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SCROLL_STEP = 15;
            SCROLL_DURATION = 100;
        } else {
            SCROLL_STEP = 3;
            SCROLL_DURATION = 1000 / 15;
        }
        
        // Existing children must pick up the new item_width. This runs inside a layout pass, which
        // would lay them out with their old widths and drop the layout the new ones ask for, so
        // they are set after it.
        post(new Runnable() {
            @Override
            public void run() {
                layoutPages();
            }
        });
    }

    /**
     * Elements that throw while converting are skipped, so the strip may hold fewer images than
     * the array.
     */
    public void setImages(JSONArray entriesArray) {
        
        // リセット
        layout.removeAllViews();
        // stop ends the running scroll step, so start begins the only chain.
        this.stop();
        
        for (int i = 0; i < entriesArray.length(); i++) {
            try {
                // エントリを表す JSONObject を取得
                JSONObject obj = entriesArray.getJSONObject(i);
                
                // エントリを表す JSONObject を FeedEntry に変換
                FeedEntry entry = FeedEntry.objectByJSONObject(obj);
                
                Log.d("Nissan","image="+entry.title+","+entry.url);
                
                this.buildImageView(entry);
            } catch (Exception e) {
                continue;
            }
        }
        
        // Before the first size change item_width is 0, so the images stay zero wide until
        // onSizeChanged lays them out again.
        layoutPages();
        
        this.start();
    }
    
    public void setListener(HomeSliderShowViewListener listener) {
        this.listener = listener;
    }
    
    // page build
    public ImageView buildImageView(final FeedEntry entry) {
        IndexImageView view = new IndexImageView(this.getContext());
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // These parameters only serve until layoutPages replaces them with the item width.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        view.setImageResource(R.drawable.dummy_photo);
        view.setBackgroundResource(R.drawable.home_border);
        view.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSelectImage(entry);
                }
            }
            
        });
        
        layout.addView(view);
        ViewHelper.downloadImage(view, entry.image);
        
        return view;
    }
    
    // 自動スクロールの開始
    Timer scrollTimer;
    /**
     * Gates every scroll step: stop clears it, and doScroll does nothing while it is false.
     */
    Boolean enableAnimation = false;
    /**
     * The step currently animating on newer API levels, kept so that stop and onScrollChanged can
     * cancel it.
     */
    ObjectAnimator animator;
    public void start() {
        if (scrollTimer == null) {
            scrollTimer = new Timer();
        }else{
            // A cancelled Timer cannot schedule again, so a new one replaces it.
            scrollTimer.cancel();
            scrollTimer = null;
            scrollTimer = new Timer();
        }
        
        final Handler handler = new Handler();
        TimerTask scrollerSchedule = new TimerTask() {
            @Override
            public void run() {
                // 処理をUIスレッド上で行う
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        
                        doScroll();
                    }
                    
                });
            }
        };
        enableAnimation = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // One call starts the chain, and each step's end starts the next.
            doScroll();
            
        } else {
            // The first step runs at once, then one every SCROLL_DURATION ms, each posted to the
            // thread that called start.
            scrollTimer.schedule(scrollerSchedule, 000, SCROLL_DURATION);
        }
        
    }

    public void stop() {
        // The flag is cleared before cancelling, because cancel also fires onAnimationEnd, which
        // would otherwise start another step.
        enableAnimation = false;
        if (animator != null) animator.cancel();
        if (scrollTimer != null) scrollTimer.cancel();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }
        
    @SuppressLint("NewApi")
    void doScroll() {
        // After stop, a tick the old-API timer had already posted returns here.
        if (!enableAnimation) return;
        
        // The target is relative to the current offset: from 120 with a step of 15 the next target
        // is 135.
        final int scrollX = this.getScrollX() + SCROLL_STEP;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Animates through setScrollX from the current offset to the target, so
            // onScrollChanged runs on each frame.
            animator = ObjectAnimator.ofInt(this, "scrollX", scrollX);
            animator.setDuration(SCROLL_DURATION);
            animator.addListener(new Animator.AnimatorListener() {
                
                @Override
                public void onAnimationStart(Animator animation) {
                    
                }
                
                @Override
                public void onAnimationRepeat(Animator animation) {
                    
                }
                
                @Override
                public void onAnimationEnd(Animator animation) {
                    // End fires for finished and cancelled steps alike; the flag keeps a stopped
                    // strip from moving on.
                    if (enableAnimation) {
                        doScroll();
                    }
                }
                
                @Override
                public void onAnimationCancel(Animator animation) {
                    
                }
            });
            animator.start();
            
        } else {
            scrollTo(scrollX, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Keeps the scroll position below one item width: the first child moves to the end and the
        // view jumps back to 0. The running step is cancelled, so its later frames do not cross the
        // width again; its end starts the next step from 0.
        if (l >= item_width) {
            View firstView = layout.getChildAt(0);
            layout.removeView(firstView);
            layout.addView(firstView);
            scrollTo(0, 0);
            if (animator != null && animator.isRunning()) animator.cancel();
        }
    }
    
    /**
     * Gives each image a fresh LinearLayout parameter set of item_width by full height.
     */
    void layoutPages() {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(item_width, LinearLayout.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
        }
    }
}
