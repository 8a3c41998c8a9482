/*
 * Builds the side menu from seven fixed buttons, each tied to a fragment class name, and one row
 * per subscribed feed. updateSubscriptions rebuilds the feed rows and tags each with its feed id.
 * A tap highlights its entry through activeMenu, then calls MainActivity through a weak reference.
 * The highlight is remembered in activeView, activeInfo or activeFragmentName, and recoverActive
 * reapplies it. The vertical scroll offset lives in a static field, so it survives recreation of
 * the view and is restored when the menu opens.
 */
package com.talnotix.nissan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.talnotix.nissan.MainActivity;
import com.talnotix.nissan.R;
import com.talnotix.nissan.model.FeedInfo;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class MenuView extends ScrollView {

    /**
     * Static, so every MenuView shares one saved offset for as long as the class stays loaded.
     */
    static int SCROLL_POS = 0;

    /**
     * Click handlers call activity.get() without a null check, so setMainActivity must run before
     * the first tap.
     */
    public WeakReference<MainActivity> activity;
    
    /**
     * Feed rows in the order of the last infos array; null until updateSubscriptions first runs.
     * The copy-on-write list lets the loop in updateSubscriptions remove items while iterating.
     */
    CopyOnWriteArrayList<View> menuViews;

    private LinearLayout layout;
    
    /**
     * The highlighted fixed button, or null while a feed row is highlighted.
     */
    View activeView;
    View homeMenuButton;
    View newsFeedButton;
    View manageFeedButton;
    View addFeedButton;
    View hotTopicsButton;
    View settingButton;
    View infoButton;

    /**
     * 現在のメニューインフォ保持 
     */
    public FeedInfo activeInfo;
    
    /**
     * Set from outside; recoverActive falls back on it when neither activeInfo nor activeView is
     * set.
     */
    public String activeFragmentName;
    
    public void setMainActivity(MainActivity mainActivity) {
        this.activity = new WeakReference<MainActivity>(mainActivity);
    }
    
    public MenuView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        
        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.drawers, this, true);
        
        buildViews();
    }

    public void buildViews() {

        // static menu
        homeMenuButton = getMenuButton(R.id.btnMenuHome, R.string.menu_title_home, "com.talnotix.nissan.fragment.HomeActivity_");
        newsFeedButton = getMenuButton(R.id.btnMenuNewsFeed, 0, "com.talnotix.nissan.fragment.NewsFeedActivity_");
        manageFeedButton = getMenuButton(R.id.btnMenuEdit, R.string.menu_title_manage, "com.talnotix.nissan.fragment.ManageFeedActivity_");
        addFeedButton = getMenuButton(R.id.btnMenuAdd, R.string.menu_title_add, "com.talnotix.nissan.fragment.AddFeedActivity_");
        hotTopicsButton = getMenuButton(R.id.btnMenuHottopic, R.string.menu_title_hottopic, "com.talnotix.nissan.fragment.HotTopicActivity_");
        settingButton = getMenuButton(R.id.btnMenuSetting, R.string.menu_title_setting, "com.talnotix.nissan.fragment.SettingActivity_");
        infoButton = getMenuButton(R.id.btnMenuInfo, R.string.menu_title_info, "com.talnotix.nissan.fragment.AppInfoActivity_");

        layout = (LinearLayout)this.findViewById(R.id.drawersListContent);
    }

    /**
     * With a positive id, the view comes from the inflated layout and is tagged with fragmentName
     * for activeMenuWithTag, and a tap calls onSelectMenu. Otherwise a new Button with the given
     * text is made, and a tap calls changeFragment. In both cases the highlight moves before the
     * activity is called.
     */
    public View getMenuButton(int id, int text, final String fragmentName) {
        View view;
        if (id > 0) {
            view = this.findViewById(id);
            view.setTag(fragmentName);
            view.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    activeMenu(view);
                    activity.get().onSelectMenu(fragmentName);
                }
                
            });
        } else {
            Button btn = new Button(this.getContext());
            btn.setText(this.getContext().getString(text));
            btn.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    activeMenu(view);
                    activity.get().changeFragment(fragmentName);
                }
            });
            view = btn;
        }
        
        return view;
    }
    
    /**
     * Skips the rebuild when the rows already match, with the same count and the same ids in the
     * same order. Rows tagged a, b with infos a, b return early; infos b, a rebuild every row, and
     * any change of count rebuilds too.
     */
    public void updateSubscriptions(FeedInfo[] infos) {
        if (menuViews != null) {
            if (menuViews.size() == infos.length) {
                Log.d("Nissan", "menu is not changed...?");
                Boolean isChanged = false;
                int cnt = 0;
                for (View menuView : menuViews) {
                    if (!menuView.getTag().equals(infos[cnt].id)) {
                        isChanged = true;
                        break;
                    }
                    cnt++;
                }
                
                if (!isChanged) {
                    Log.d("Nissan", " -> OK!");
                }
                if (!isChanged) return;
                Log.d("Nissan", "menu is changed");
            }
        }

        if (menuViews != null) {
            // Removing inside the loop works because the iterator walks a snapshot of the list.
            for (View menuView : menuViews) {
                menuViews.remove(menuView);
            }
        }
        
        // Clears every child of the list container before the new rows are added.
        layout.removeAllViews();
        
        menuViews = new CopyOnWriteArrayList<View>();

        for (FeedInfo info: infos) {
            FeedSelectView infoView = new FeedSelectView(getContext(), null, R.layout.list_drawer);
            
            // The tag is the feed id, which activeMenu(FeedInfo) and the change check match
            // against.
            infoView.setTag(info.id);
            layout.addView(infoView);
            menuViews.add(infoView);
            infoView.setListener(new FeedSelectView.FeedListListener() {

                @Override
                public void onSelectFeed(FeedInfo info) {
                    // activeMenu(info) sets activeInfo before the row is highlighted, so
                    // recoverActive can restore this selection.
                    activeMenu(info);
                    activity.get().goDetail(info, true);
                }

            });
            infoView.setFeedInfo(info);
            infoView.invalidate();
            layout.invalidate();
        }
    }
    
    /**
     * Rows that have no size yet get the list's width and the home button's height and are laid
     * out again; rows that already have a size are left alone.
     */
    public void onOpenMenu() {
        // 前回の位置に戻す
        recoverScroll();
        
        // update layout
        Boolean relayouted = false;
        layout = (LinearLayout)this.findViewById(R.id.drawersListContent);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View line = layout.getChildAt(i);
            if (line.getWidth() < 1 || line.getHeight() < 1) {
                // まだ描画されていない場合の再描画処理
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        layout.getWidth(), homeMenuButton.getHeight());
                
                // レイアウトパラメータの設定
                line.setLayoutParams(params);
                line.setVisibility(VISIBLE);
                line.forceLayout();
                line.invalidate();
                line.requestLayout();
                
                Log.d("dumpView", ""+line.getWidth()+","+line.getHeight()+" <- "+params.width+","+params.height);
                relayouted = true;
            }
        }
        if (relayouted) {
            Log.d("dumpView", "layout="+layout.getWidth()+","+layout.getHeight());
        }
    }
    
    /**
     * スクロール位置の復元 
     */
    public void recoverScroll() {
        this.scrollTo(0, SCROLL_POS);
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Every scroll, by hand or by scrollTo, updates the shared offset.
        SCROLL_POS = t;
    }

    /**
     * 縦方向のオーバースクロール量 
     */
    private int mOverscrollDistance = 200;
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, mOverscrollDistance, isTouchEvent);
    }
    
    /**
     * メニューをアクティブにする 
     */
    public View activeMenuWithTag(String fragmentName) {
        
        View view = null;

        // タグが合致するメニューをアクティブにする
        if (homeMenuButton.getTag().equals(fragmentName)) view = homeMenuButton;
        if (newsFeedButton.getTag().equals(fragmentName)) view = newsFeedButton;
        if (manageFeedButton.getTag().equals(fragmentName)) view = manageFeedButton;
        if (addFeedButton.getTag().equals(fragmentName)) view = addFeedButton;
        if (hotTopicsButton.getTag().equals(fragmentName)) view = hotTopicsButton;
        if (settingButton.getTag().equals(fragmentName)) view = settingButton;
        if (infoButton.getTag().equals(fragmentName)) view = infoButton;
        
        if (view != null) {
            
            activeMenu(view);
            
            if (view.equals(homeMenuButton)) {
                // 選択中のメニューがホームの場合、スクロール位置は最上部へ変更
                scrollTo(0, 0);
                SCROLL_POS = 0;
            }
            
        }
        
        return view;
    }
    
    
    /**
     * Clears the highlight on every fixed button and feed row except the given view, then sets it
     * on that view. Afterwards activeView and activeInfo are never both set: a feed row clears
     * activeView and keeps activeInfo, and a fixed button does the reverse.
     */
    public void activeMenu(View view) {
        if (!homeMenuButton.equals(view)) {
            toggleActive(homeMenuButton,false);
        }
        if (!newsFeedButton.equals(view)) {
            toggleActive(newsFeedButton,false);
        }
        if (!manageFeedButton.equals(view)) {
            toggleActive(manageFeedButton,false);
        }
        if (!addFeedButton.equals(view)) {
            toggleActive(addFeedButton,false);
        }
        if (!hotTopicsButton.equals(view)) {
            toggleActive(hotTopicsButton,false);
        }
        if (!settingButton.equals(view)) {
            toggleActive(settingButton,false);
        }
        if (!infoButton.equals(view)) {
            toggleActive(infoButton,false);
        }
        if (menuViews != null) {
            for (View menuView: menuViews) {
                if (!menuView.equals(view)) {
                    toggleActive(menuView,false);
                }
            }
        }
        
        toggleActive(view, true);
        if (view instanceof FeedSelectView) {
            activeView = null;
        } else {
            activeView = view;
            activeInfo = null;
        }
    }
    
    /**
     * activeInfo is set before activeMenu(view), so the feed-row branch keeps it; a feed id with
     * no matching row only logs and leaves the highlight unchanged.
     */
    public void activeMenu(FeedInfo info) {
        View view = null;
        
        if (menuViews != null) {
            for (View menuView: menuViews) {
                Log.d("Nissan", "[MainActivity]"+menuView.getTag().toString());
                if (menuView.getTag().equals(info.id)) {
                    view = menuView;
                    break;
                }
            }
        }
        if (view != null) {
            activeInfo = info;
            activeMenu(view);
        } else {
            Log.d("Nissan", "[MainActivity]activeMenu is failed..." + menuViews.toString());
        }
    }
    
    /**
     * Feed rows manage their own look, and the manage button is never restyled. Other buttons get
     * the active or normal background, on their btnFeedList child when they have one and otherwise
     * on themselves.
     */
    public void toggleActive(View view, Boolean active) {
        if (view instanceof FeedSelectView) {
            ((FeedSelectView)view).setActive(active);
        } else {
            if (view.equals(manageFeedButton)) return;
            
            int resId;
            
            if (active) {
                resId = R.drawable.btn_drawers_list_active;
            } else {
                resId = R.drawable.btn_drawers_list;
            }
            if (view.findViewById(R.id.btnFeedList) != null) {
                view.findViewById(R.id.btnFeedList).setBackgroundResource(resId);
            } else {
                view.setBackgroundResource(resId);
            }
        }
    }
    
    /**
     * Restores the highlight in order of preference: the feed in activeInfo, then the button in
     * activeView, then the button tagged activeFragmentName. It falls back to home when none of
     * these is set or the name matches no button.
     */
    public void recoverActive() {
        
        if (activeInfo != null) {
            Log.d("Nissan", "[MainActivity]activeInfo="+activeInfo.toString());
            activeMenu(activeInfo);
        } else if (activeView != null) {
            activeMenu(activeView);
        } else if (activeFragmentName != null) {
            View view = activeMenuWithTag(activeFragmentName);
            if (view == null) {
                activeMenu(homeMenuButton);
            }
        } else {
            activeMenu(homeMenuButton);
        }
    }
}
