/*
 * Hosts a searchbar screen for one section: it inflates the layout, sizes and fills the strip
 * under the searchbar, adds back, menu and home buttons, and exposes the category views and the
 * content container. The section id travels in the arguments bundle under "sectionId". onCreate
 * restores it from saved state or the arguments, and onSaveInstanceState writes it back.
 * onCreateView needs that id for the searchbar, the buttons and the backgrounds. The show methods
 * store a flag while the view does not exist yet, and onCreateView then uses those flags to pick
 * which one of the three buttons appears first.
 */
package com.obvizo.v2.core.common.fragments;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obvizo.parking4you.R;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.DetailSwipeActivity;
import com.obvizo.v2.core.common.activities.HomeRootActivity;
import com.obvizo.v2.core.common.activities.RootActivity;
import com.obvizo.v2.core.common.utils.GBLog;
import com.obvizo.v2.core.common.views.categories.CategorieDropdown;
import com.obvizo.v2.core.common.views.categories.CategorieIconCircleBand;
import com.obvizo.v2.core.common.views.categories.CategoryPagerIndicator;
import com.obvizo.v2.core.common.views.categories.CircleBand;
import com.obvizo.v2.core.common.views.navbar.CommonNavbarButton;
import com.obvizo.v2.core.data.content.DataManager;
import com.obvizo.v2.core.roots.BrowsingMenuControllerHelper;
import com.obvizo.v2.core.roots.BrowsingSettings;
import com.obvizo.v2.core.users.search.views.Searchbar;
import com.obvizo.v2.data.Settings;

public class SimpleSearchbarFragment extends Fragment  {
	
	private static final String TAG = SimpleSearchbarFragment.class.getSimpleName();
    protected String mSectionId;
     private ViewGroup mContent;

    public ImageView mUnderSearchbar;
    public ImageView mFirstCell;
    
    
    public CircleBand mCircleBand;
    protected boolean mShowMenuButton = false;
    protected boolean mShowHomeButton = false;
    protected boolean mShowBackButton = false;
    
    private CommonNavbarButton mBackButton;
    protected CommonNavbarButton mMenuButton;
    protected CommonNavbarButton mHomeButton;

	public CategoryPagerIndicator mCategoryPagerIndicator;
	public CategorieIconCircleBand mCategorieIconCircleBand;
	public CategorieDropdown mCategorieDropdown;
	public Searchbar mSearchbar;
	
	protected View mRootView;

	protected boolean mProfileIconAlreadySet;

    /**
     * No arguments are attached at construction, so mSectionId stays null here until onCreate
     * restores it.
     */
    public SimpleSearchbarFragment() {
        recoverBundle(getArguments());
    }

    /**
     * Puts the id under the same "sectionId" key that recoverBundle and onSaveInstanceState use,
     * so the id survives recreation of the fragment.
     */
    public SimpleSearchbarFragment(String sectionId) {
        Bundle args = createOrGetBundle();
        args.putString("sectionId", sectionId);
        setArguments(args);
    }

    /**
     * A null bundle leaves mSectionId unchanged.
     */
    protected void recoverBundle(Bundle args) {
    	if (args != null){
    		mSectionId = args.getString("sectionId");
    	}
    }

	/**
	 * Reuses the existing arguments so that keys already stored are kept when more are added.
	 */
	public Bundle createOrGetBundle() {
		Bundle args = getArguments();
        if (args == null)
            args = new Bundle();
		return args;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state wins over the arguments, so the id written by onSaveInstanceState is the one
        // restored after recreation.
        recoverBundle(savedInstanceState != null ? savedInstanceState : getArguments());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("sectionId", mSectionId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GBLog.i(TAG, "onCreateView");
        mRootView = inflater.inflate(R.layout.simple_searchbar_fragment, null, false);
        mSearchbar = (Searchbar) mRootView.findViewById(R.id.searchbar);
        // Needs mSectionId, so onCreate must have run before this.
        mSearchbar.initUI(mSectionId);
        
        mUnderSearchbar = (ImageView) mRootView.findViewById(R.id.under_searchbar);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mUnderSearchbar.getLayoutParams();
        // The strip under the searchbar is given exactly the nav bar height.
        params.height = mSearchbar.getNavBarHeight();
        mUnderSearchbar.setLayoutParams(params);
        String underBgUrl = Settings.getGbsettingsSectionsBackgroundimageImageurl(mSectionId);
        mUnderSearchbar.setImageDrawable(DataManager.getDefaultDrawable(underBgUrl, Settings.getGbsettingsBackgroundcolor()));
        if (underBgUrl != null){
        	mUnderSearchbar.setScaleType(ImageView.ScaleType.MATRIX);
        	Matrix matrix = mUnderSearchbar.getImageMatrix();
        	// Scales the image uniformly so that it fills the screen width: a 1080 px wide screen
        	// and a 540 px wide image give 2.0, which applies to both axes.
        	float scale = (float) getResources().getDisplayMetrics().widthPixels / mUnderSearchbar.getDrawable().getIntrinsicWidth();
        	matrix.setScale(scale, scale);
        	mUnderSearchbar.setImageMatrix(matrix);
        }
        

        mFirstCell = new ImageView(getActivity());
        mBackButton = CommonNavbarButton.createBackButton(getActivity(), mSectionId);
        // In HomeRootActivity or DetailSwipeActivity a back click closes the activity. Any other
        // host is cast to RootActivity and pops its fragment stack.
        mSearchbar.addLeftButton(mBackButton, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GBLog.d(TAG, "Back button clicked in fragment!");
				if ((getActivity() instanceof HomeRootActivity)
                        || (getActivity() instanceof DetailSwipeActivity)) {
                    getActivity().finish();
                } else {
                    ((RootActivity) getActivity()).popFragments();
                }
			}
		});
        // All three buttons start hidden, and the selection below reveals at most one of them.
        mBackButton.setVisibility(View.GONE);
        
        mMenuButton = CommonNavbarButton.createMenuButton(getActivity(), mSectionId);
        mSearchbar.addLeftButton(mMenuButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BrowsingMenuControllerHelper.sendToggleMenuVisibilityAction(getContext());
			}
		});
        mMenuButton.setVisibility(View.GONE);
        
        mHomeButton = CommonNavbarButton.createHomeButton(getActivity(), mSectionId);
        mSearchbar.addLeftButton(mHomeButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
        mHomeButton.setVisibility(View.GONE);
        
        // An explicit back request set before the view existed takes priority. Inside
        // HomeRootActivity, a navigation depth above 1 shows back unless the section uses the menu
        // button; otherwise home is shown. Elsewhere a requested home button, else the menu button
        // appears in the swipe browsing modes or when it was requested.
        if (mShowBackButton){
        	showBackButton(true);
        } else if (getActivity() instanceof HomeRootActivity) {
            if (GBApplication.getNavigationDepth() > 1 && !Settings.getGbsettingsSectionsUsebackbuttonmenu(mSectionId)){
            	showBackButton(true);
            	// Records the choice so that the flag matches the visible back button.
            	mShowBackButton = true;
            } else {
            	showHomeButton(true);
            }
        } else if (mShowHomeButton) {
        	showHomeButton(true);
        } else if (Settings.getGbsettingsRootType() == BrowsingSettings.GBBrowsingModeType.BROWSING_MODE_SWIPE || mShowMenuButton || Settings.getGbsettingsRootType() == BrowsingSettings.GBBrowsingModeType.BROWSING_MODE_LITTLE_SWIPE){
        	showMenuButton(true);
        }

        mCircleBand = (CircleBand) mRootView.findViewById(R.id.circleband);

        mCategoryPagerIndicator = (CategoryPagerIndicator) mRootView.findViewById(R.id.category_pager_indicator);

        mCategorieIconCircleBand = (CategorieIconCircleBand) mRootView.findViewById(R.id.categorie_iconcircleband);
        mCategorieDropdown = (CategorieDropdown) mRootView.findViewById(R.id.categorie_icondropdown);
        
        ImageView main = (ImageView) mRootView.findViewById(R.id.main_background);
    	Drawable mainBackground = DataManager.getDefaultDrawable(Settings.getGbsettingsSectionsBackgroundimageImageurl(mSectionId), Settings.getGbsettingsSectionsBackgroundcolor(mSectionId));
    	main.setImageDrawable(mainBackground);
    	
    	mContent = (ViewGroup) mRootView.findViewById(R.id.main_content);

        mAdView = (ViewGroup)mRootView.findViewById(R.id.ad_view);
        
        // Reset each time the view is built, so a recreated view gets its profile icon set again.
        mProfileIconAlreadySet = false;

        return mRootView;
    }
    
    public ViewGroup getContentView(){
    	return mContent;
    }

    /**
     * Once the button exists, this only toggles its visibility. Before onCreateView it only stores
     * the flag, which onCreateView reads. The menu and home methods below follow the same rule.
     */
    public void showBackButton(boolean show) {
        if (mBackButton!= null){
        	mBackButton.setVisibility((show) ? View.VISIBLE : View.GONE);
        } else {
        	mShowBackButton = show;
        }
    }

    public void showMenuButton(boolean show) {
        if (mMenuButton != null){
        	mMenuButton.setVisibility((show) ? View.VISIBLE : View.GONE);
        } else {
        	mShowMenuButton = show;
        }
        
    }
    
    public void showHomeButton(boolean show) {
        if (mHomeButton != null){
        	mHomeButton.setVisibility((show) ? View.VISIBLE : View.GONE);
        } else {
        	mShowHomeButton = show;
        }
        
    }
	/**
	 * Ad container, looked up in onCreateView, so it is null before the view exists.
	 */
	protected ViewGroup mAdView;
}
