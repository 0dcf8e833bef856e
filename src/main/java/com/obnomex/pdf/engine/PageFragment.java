/*
 * Base pager fragment that lazily resolves its page index from the "pageFragmentIdx" argument and
 * its PdfViewPage from the reader activity. indexOfPage tells a PagerAdapter whether the fragment
 * still sits at the same position, and the page-change hooks are empty so that subclasses can
 * override them.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

public class PageFragment extends Fragment{
	
	public PageFragment() {
		setRetainInstance(false);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
	
	/**
	 * -2 equals PagerAdapter.POSITION_NONE and means the index has not been resolved yet.
	 */
	private int index = -2;
	
	public final int getPageIndex(){
		if(index == PagerAdapter.POSITION_NONE){
			try{
				// Missing arguments or a missing key leave index at POSITION_NONE; the throwable
				// is swallowed, so the lookup is retried on the next call.
				index = getArguments().getInt("pageFragmentIdx", PagerAdapter.POSITION_NONE);
				if(index == PagerAdapter.POSITION_NONE)
					throw new IllegalArgumentException("PageFramgent.mIdx == FragmentStatePagerAdapter.POSITION_NONE");				
			}catch(Throwable t){
				
			}
		}
		return index;
	}
	
	/**
	 * Returns POSITION_UNCHANGED only if this fragment's view page is found at the same list
	 * position as its index, so an index of 3 with the page now at 4 yields POSITION_NONE.
	 */
	public int indexOfPage(List<PdfViewPage> listPages){
		
		if(getViewPage() == null)
			return PagerAdapter.POSITION_NONE;
		
		int idx = PagerAdapter.POSITION_NONE;
		
		for (int i = 0; i < listPages.size(); i++) {
			if(listPages.get(i) == getViewPage()){
				idx = i;
				break;
			}
		}
		
		if(idx == index && idx != PagerAdapter.POSITION_NONE)
			return PagerAdapter.POSITION_UNCHANGED;
		
		return PagerAdapter.POSITION_NONE;
		
	}
	
	protected PdfViewPage viewPage;
	
	public final PdfViewPage getViewPage(){		
		if(viewPage != null)
			return viewPage;
		try{
			// A resolved page is cached; a failed lookup stays null and is attempted again on the
			// next call.
			viewPage = PdfReaderActivity.getInstance().getViewPage(getPageIndex());
		}catch(Throwable t){
			viewPage = null;
		}
		return viewPage;
	}

	public boolean isRetained(){
		return false;
	}
	
	public void onPreviousPageChanged(PageFragment previous){
		
	}
	
	public void onNextPageChanged(PageFragment next){
		
	}
	
	public void onPositionChanged(int newPosition){
		
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public String toString() {
		return "Fragment: " + getViewPage();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
}
