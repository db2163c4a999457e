package com.sollario.infinity.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.R;
import com.sollario.infinity.components.adapters.InboxViewPagerAdapter;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.utils.PushSaveLoad;
import com.sollario.infinity.widgets.Inbox_ViewPager;

import java.util.ArrayList;

/**
 * Pages through mNotifications and marks each shown push as read. It also reports the selected
 * page to the host activity's list.
 */
public class InboxFragment extends Fragment {
	
	/**
	 * This must be set before onActivityCreated, because the adapter is built from it there.
	 */
	public ArrayList<InfinityGeoPush> mNotifications;
	public Inbox_ViewPager mViewPager;
	private InboxViewPagerAdapter mPagerAdapter;
	/** The page shown; set before onActivityCreated, the page shown first. */
	public int viewPagerIndex = 0;
	private ListSelectorCallback mListSelectorCallback;  

	
	/*****************************************************
	 * Interface to allow the fragment to talk to the list
	 *****************************************************/
	public interface ListSelectorCallback{
			void updateList(int position);
	}
  			
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
	   return inflater.inflate(R.layout.fragment_inbox, container, false);
	}
	  
			   
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mViewPager = (Inbox_ViewPager)getView().findViewById(R.id.inbox_viewpager);

        // Any failure here is only logged. This includes a null or empty mNotifications at get(0).
        try { 
        	mPagerAdapter = new InboxViewPagerAdapter(getActivity(),mNotifications, getActivity().getSupportFragmentManager());
			mViewPager.setAdapter(mPagerAdapter);
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			     
				@Override
				public void onPageScrolled(int position,
						float positionOffset,
						int positionOffsetPixels) { 
				}
     
				@Override
				public void onPageSelected(int position) {
    	     		// This keeps the list selection and viewPagerIndex in step with the page, then
    	     		// marks that push as read.
    	     		mListSelectorCallback.updateList(position);		
    	     		viewPagerIndex = position;
    	     		PushSaveLoad.readPush(getActivity(),mNotifications.get(position));
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
				
			});      
			
			mViewPager.setCurrentItem(viewPagerIndex, false);
    		//Make sure the shown push is read 
			PushSaveLoad.readPush(getActivity(), mNotifications.get(viewPagerIndex));
			
        } catch (Exception e) {
			e.printStackTrace();
		} 
    } 
    

    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      // The host activity must implement ListSelectorCallback, or this cast throws during attach.
      mListSelectorCallback = (ListSelectorCallback) activity;
    }
  
    public void displayNotification(int position){
    	// Passing false jumps without a smooth scroll. A change of page still fires
    	// onPageSelected, so the list callback and read marking run too.
    	mViewPager.setCurrentItem(position, false);
    }
    
    /**
     * Replaces both the adapter's list and mNotifications, which onPageSelected indexes into. This
     * needs onActivityCreated to have built the adapter first.
     */
    public void notifyViewPager(ArrayList<InfinityGeoPush> inbox){ 
    	mNotifications = inbox;
    	mPagerAdapter.objects = inbox;
    	mPagerAdapter.notifyDataSetChanged();
    }
    
}
