/*
 * Shows a two-page swipeable view for one project, with an action-bar tab for each page and a
 * custom action bar holding a title, a back button and a refresh button. onCreate reads the
 * project extras, hands the same Bundle to both fragments as arguments, then builds the action
 * bar, the pager and the tabs in that order. The page-change listener and the tab listener keep
 * pager and tabs in step in both directions. The page listener also records currentItem, which the
 * refresh button uses to pick the fragment to reload. Both fragments are created once as fields
 * and reused for the activity's lifetime.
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
import android.widget.ImageButton;
import android.widget.TextView;

public class SampleTabActivity extends FragmentActivity  implements ActionBar.TabListener {
	/**
	 * Holds the launching intent's extras; the same Bundle becomes the arguments of both
	 * fragments.
	 */
	private Bundle bd;
	private String projectid="";
	private String title="";
	private ViewPager mViewPager;  
	private ViewPagerAdapter mViewPagerAdapter;  
    /**
     * The adapter's getItem returns these same instances, which the refresh handler also calls
     * into.
     */
    private Fragment1 mFragment1 = new Fragment1();  
    private Fragment2 mFragment2 = new Fragment2(); 
    private ImageButton back;
    private ImageButton refresh;
    private TextView tv_title;
    private int currentItem=0;
	/**
	 * Page count reported by the adapter; TAB_INDEX_ONE and TAB_INDEX_TWO are the only valid
	 * positions.
	 */
	static final int TAB_INDEX_COUNT = 2; 
	private static final int TAB_INDEX_ONE   = 0; 
	private static final int TAB_INDEX_TWO  = 1; 
	 @Override
	 protected void onResume() {
		 super.onResume();
	 }
	 
	 
	
	 
	 
	 
	@Override 
	    public void onCreate(Bundle savedInstanceState) { 
	        super.onCreate(savedInstanceState); 
	       this.setContentView(R.layout.activity_sampletab);		
	   	   Intent in = this.getIntent();
		   bd=in.getExtras();
		   projectid=bd.getString("projectId","");
		   title=bd.getString("projectName","");
		   // Titles longer than ten characters are cut: a 14-character name becomes its first 10
		   // characters followed by an ellipsis, 11 in all, while a name of exactly 10 stays as
		   // is.
		   if (title.length()>10)
			   title=title.substring(0,10)+"…";
		   // Arguments must be set before a fragment is attached, so they are set here, before the
		   // adapter that hands the fragments to the pager exists.
		   mFragment2.setArguments(bd);
		   mFragment1.setArguments(bd);
		   this.setUpActionBar();
	       // Order matters: setUpTabs reads mViewPagerAdapter, and adding tabs can fire
	       // onTabSelected, which calls mViewPager, so the pager must be set up first.
	       this.setUpViewPager();
	       this.setUpTabs();
	       Log.i("SampleTabActivity","SampleTabActivity->onCreate");
	    }


	 private void setUpActionBar() {
	        ActionBar actionBar = this.getActionBar();
	        actionBar.setHomeButtonEnabled(false); 
	        // Tab navigation mode must be set before setUpTabs adds tabs; the standard title is
	        // hidden and replaced by the custom actionbar layout.
	        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	        actionBar.setDisplayShowTitleEnabled(false);  
	        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);  
	        actionBar.setCustomView(R.layout.actionbar);
			tv_title=(TextView) actionBar.getCustomView().findViewById(R.id.tabtitle);
			tv_title.setTextSize(24);
			tv_title.setText(title);
			back = (ImageButton)actionBar.getCustomView().findViewById(R.id.img_tabback);
			refresh = (ImageButton)actionBar.getCustomView().findViewById(R.id.btnListRefresh);
			// Both buttons share one listener class that branches on the clicked view's id.
			back.setOnClickListener(new SampleListener());
			refresh.setOnClickListener(new SampleListener());   
	      
	    }

	    private class SampleListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
					
		          // Back closes the activity; refresh reloads only the fragment of the currently
		          // selected page.
		          if (v.getId()==R.id.img_tabback)
		          {
		        	  finish();
		          }
		          else if (v.getId()==R.id.btnListRefresh)
		          {
		        	  // currentItem holds the page last reported by onPageSelected. It starts at 0, so
		        	  // refresh targets the first fragment until the page changes.
		        	  if (currentItem==TAB_INDEX_ONE)
		        		  mFragment1.GetMaterialData();
		        	  else if(currentItem==TAB_INDEX_TWO)
		        		  mFragment2.getData();
		        	  
		         }
		        
		         
			}
	      }
	 
	    // ViewPager的适配器  
	    public class ViewPagerAdapter extends FragmentPagerAdapter {
	 
	        public ViewPagerAdapter(FragmentManager fm) {
	            super(fm);
	        }
	 
	        @Override
	        public Fragment getItem(int position) {  
	            Fragment fragment = null;  
	            // Any position other than 0 or 1 throws instead of returning a fragment.
	            switch (position) {  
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
	 
	        @Override
	        public int getCount() {
	            return TAB_INDEX_COUNT;
	        }
	 
	        /**
	         * Return the title of the item at <code>position</code>. This is used
	         * for the tab label.
	         */
	        @Override
	        public CharSequence getPageTitle(int position) {
	            // Labels come from string resources; a position outside the two tabs yields null.
	            String tabLabel = null;
	            switch (position) {  
	            case TAB_INDEX_ONE:  
	                tabLabel = getString(R.string.tab1);  
	                break;  
	            case TAB_INDEX_TWO:  
	                tabLabel = getString(R.string.tab2);  
	                break;  
	    
	            }  
	            return tabLabel;
	        }
	    }
	 
	    /**
	     * 设置ViewPager的
	     */
	    private void setUpViewPager() {
	        // Uses the support fragment manager, matching the support-library Fragment classes the
	        // adapter returns.
	        this.mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
	        this.mViewPager = (ViewPager) findViewById(R.id.pager_sample);
	        this.mViewPager.setAdapter(mViewPagerAdapter);
	 
	        // 让ViewPager和ActionBar联动：1.滑动ViewPager的时候，改变Tab的选中状态
	        this.mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
	            @Override
	        public void onPageScrollStateChanged(int state) {  
		            // Every scroll state is ignored; only page selection has an effect.
		            switch (state) {  
		            case ViewPager.SCROLL_STATE_IDLE:  
		                break;  
		            case ViewPager.SCROLL_STATE_DRAGGING:  
		                break;  
		            case ViewPager.SCROLL_STATE_SETTLING:  
		                break;  
		            default:  
		                break;  
		            }  
		        }  
 
	            @Override
	            public void onPageSelected(int position) { 
	            	 ActionBar actionBar = getActionBar();
	            	
	            	 // Recorded before the tab is selected, so the refresh button targets the page
	            	 // the user swiped to.
	            	 currentItem = position;
	                 actionBar.setSelectedNavigationItem(position);

	            } 
	             
	        });
	    }
	 
	    /**
	     * 设置ActionBar的Tabs
	     */
	    private void setUpTabs() {
	    	   ActionBar actionBar = this.getActionBar();
	        // One tab per adapter page, labelled with getPageTitle, so tab index i matches page i.
	        for (int i = 0; i < this.mViewPagerAdapter.getCount(); i++) {
	            actionBar.addTab(actionBar.newTab().setText(this.mViewPagerAdapter.getPageTitle(i)).setTabListener(this));
	        }
	    }
	 
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean result = true;
	        switch(item.getItemId()){
	            // A home item closes the activity and counts as handled; anything else goes to the
	            // superclass.
	            case android.R.id.home:
	                finish();

	                break;
	            default:
	                result = super.onOptionsItemSelected(item);
	        }
	        return result;
	    }
	 
		@Override 
	    protected void onDestroy() { 
	        super.onDestroy(); 
	       
	    } 


		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			
		}


		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			 // When the given tab is selected, switch to the corresponding page in the ViewPager
            this.mViewPager.setCurrentItem(tab.getPosition());
		}


		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			
		} 
		
	    @Override  
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	    	  // Only request code 100 with RESULT_OK closes this activity; other results are
	    	  // ignored.
	    	  if(requestCode == 100 && resultCode== RESULT_OK){
				 finish();

			  }
	    }
		
}
