/*
 * Hosts two fragment pages in a ViewPager for one project, whose id and name arrive in the
 * launching intent's extras, and keeps the pages in step with action-bar tabs. onCreate reads the
 * extras and hands the same bundle to both fragments. It then builds the custom action bar, the
 * pager and finally the tabs. Swiping records the page in currentItem and selects the matching
 * tab, and choosing a tab moves the pager. The refresh button in the custom bar asks the fragment
 * named by currentItem to reload.
 */
package com.example.textapp;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class WitnessTabActivity extends FragmentActivity implements ActionBar.TabListener {
	
	/**
	 * Number of pages the adapter reports. getItem only has fragments for positions 0 and 1, so
	 * raising this without adding a case makes getItem throw.
	 */
	static final int TAB_INDEX_COUNT = 2;  
	  
    private static final int TAB_INDEX_ONE = 0;  
    
    private static final int TAB_INDEX_TWO = 1;
      
    private static final int TAB_INDEX_THREE = 2;  
	
	private TextView tv_title;//标题   
	private ImageButton back;//返回按钮
	private ImageButton refresh;
	static WitnessTabActivity wtnstabactivity;
	private ViewPager mViewPager;
	private String projectid="";
	private String title="";
	/**
	 * Index of the page last reported by onPageSelected. It starts at 0 and decides which fragment
	 * the refresh button reloads.
	 */
	private int currentItem = 0;

	private WFragment2 mFragment2;
    private WFragment1 mFragment1;
    
    private ViewPagerAdapter mViewPagerAdapter;
		
	/**
	 * Both fragments are built with the activity so the adapter and the refresh listener can reach
	 * them through fields. instantiateItem may later replace them with restored instances.
	 */
	public WitnessTabActivity() {
		mFragment2 = new WFragment2();
        mFragment1 = new WFragment1();
	}
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_witnesstab);  
        
        // Expects the intent to carry extras, and missing keys fall back to empty strings. A name
        // longer than 10 characters is cut: a 12-character name becomes its first 10 characters
        // plus an ellipsis.
        Intent in=getIntent();
        Bundle bd=in.getExtras();
        projectid=bd.getString("projectId","");
        title=bd.getString("projectName","");
        if(title.length()>10){
        	title=title.substring(0, 10)+"…";
        }
        
        // The arguments are set before the pager attaches the fragments, since a fragment rejects
        // setArguments once it is active.
        mFragment1.setArguments(bd);
        mFragment2.setArguments(bd);
        // set up the action bar.  
        setUpActionBar(); 
        // The pager must exist before setUpTabs runs. Adding the first tab in tab navigation mode
        // selects it, and onTabSelected calls into mViewPager.
        setUpViewPager();
        setUpTabs();
        
        Log.i("WitnessTabActivity","WitnessTabActivity->onCreate");
    } 

	private void setUpActionBar() {  
		// Swaps the standard title and home views for the custom actionbar layout. The title, back
		// and refresh views are looked up inside that custom view, so they exist only after
		// setCustomView.
		final ActionBar actionBar = getActionBar(); 
		actionBar.setHomeButtonEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);  
		actionBar.setBackgroundDrawable(this.getBaseContext().getResources().getDrawable(R.color.titlebackblue));
		actionBar.setDisplayShowTitleEnabled(false);  
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar);
		tv_title = (TextView)actionBar.getCustomView().findViewById(R.id.tabtitle);
		tv_title.setText(title);
		back = (ImageButton)actionBar.getCustomView().findViewById(R.id.img_tabback);
		refresh = (ImageButton)actionBar.getCustomView().findViewById(R.id.btnListRefresh);
		back.setOnClickListener(new MyListener());
		refresh.setOnClickListener(new MyListener());
	}
	
	private void setUpViewPager() { 	
		mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager()); 
	    mViewPager = (ViewPager) findViewById(R.id.pager_witness);
		mViewPager.setAdapter(mViewPagerAdapter);  
		// A swipe selects the matching tab. That selection calls onTabSelected, which asks the
		// pager for the position it already shows, so the two stay aligned.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override  
                    public void onPageSelected(int position) {  
                        ActionBar actionBar = getActionBar();  
                        currentItem = position;
                        actionBar.setSelectedNavigationItem(position);  
                    }  	
                    @Override  
                    public void onPageScrollStateChanged(int state) {  
                        switch(state) {  
                        case ViewPager.SCROLL_STATE_DRAGGING:  
                            break;  
                        case ViewPager.SCROLL_STATE_IDLE:  
                            break;  
                        }  
                    }  
				});		
		
	}
	
	private void setUpTabs() { 
		ActionBar actionBar = getActionBar();
		// Adds one tab per adapter page in position order, so a tab index always equals its page
		// index.
		for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {  
		    actionBar.addTab(  
		            actionBar.newTab()  
		                    .setText(mViewPagerAdapter.getPageTitle(i))  
		                    .setTabListener(this));  
		} 		
	}
	
	@Override  
    public boolean onOptionsItemSelected(MenuItem item) {  
        boolean result = true;  
        // Only the home item finishes the activity; every other item goes to the default handling.
        if(item.getItemId() == android.R.id.home) {  
            finish(); 
        } else {  
            result = super.onOptionsItemSelected(item);  
        }  
    
        return result;  
    }  
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
    }

	public class ViewPagerAdapter extends FragmentPagerAdapter {  
		  
	    public ViewPagerAdapter(FragmentManager fm) {  
	        super(fm);  
	    }  
	    @Override  
		public Fragment getItem(int position) {  
	        Fragment fragment = null;  
	        switch(position) {  	        
	        case TAB_INDEX_ONE:  
	            fragment = mFragment1;  
	            break;  
	        case TAB_INDEX_TWO:  
	        	fragment = mFragment2;
	        	break;
	        default:  
	            throw new IllegalStateException("No fragment at position " + position);  
	        }  
	        return fragment;  
	    }  
	  
	    /**
	     * After a recreation the fragment manager hands back the restored fragments instead of
	     * calling getItem, so the fields are pointed at the ones really shown for the refresh button.
	     */
	    @Override  
	    public Object instantiateItem(ViewGroup container, int position) {  
	        Fragment fragment = (Fragment) super.instantiateItem(container, position);  
	        if (position == TAB_INDEX_ONE) {  
	            mFragment1 = (WFragment1) fragment;  
	        } else if (position == TAB_INDEX_TWO) {  
	            mFragment2 = (WFragment2) fragment;  
	        }  
	        return fragment;  
	    }  
	  
	    @Override  
	    public int getCount() {  
	        return TAB_INDEX_COUNT;  
	    }  
	  
	    @Override  
	    public CharSequence getPageTitle(int position) {  
	        // Labels come from string resources, and a position without a label case yields null.
	        String tabLabel = null;  
	        switch(position) {  
	        case TAB_INDEX_ONE:  
	            tabLabel = getString(R.string.samplewitness);  
	            break;  
	        case TAB_INDEX_TWO:  
	            tabLabel = getString(R.string.witnessed);  
	            break;  
	        case TAB_INDEX_THREE:  
	            break;  
	        }  
	        return tabLabel;  
	    }  
	}  	
	
	/**
	 * Back closes the activity. Refresh calls getData(true) on the fragment whose page index is in
	 * currentItem.
	 */
	private class MyListener implements View.OnClickListener{
		public void onClick(View v){
			if(v.getId() == R.id.img_tabback){
				finish();		
			}
			else if (v.getId() == R.id.btnListRefresh) {
				if(currentItem == TAB_INDEX_ONE){
					mFragment1.getData(true);
				}
				else if(currentItem == TAB_INDEX_TWO){
					mFragment2.getData(true);
				}				
			}
		}
	}
	
 	@Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {  
        // Tab positions match page positions, so the tab index is used directly as the pager item.
        mViewPager.setCurrentItem(tab.getPosition());  		
    }  
  
    @Override  
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {  
                	
    }  
  
    @Override  
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {  
          
    }  
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// A RESULT_OK reply to request code 100 also closes this activity; other results are
		// ignored.
		if(requestCode == 100){
			if(resultCode == RESULT_OK){
				finish();
			}
		}
	}
    
}
