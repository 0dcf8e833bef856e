/*
 * Base for a page held by NavigationViewContainer: subclasses supply the view, the container sets
 * the parent while the page is on its stack, and it calls onPause and onResume as pages change.
 */
package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.view.View;

public abstract class ViewContainter
 {
    private Context context;
    private NavigationViewContainer parentContainer;
	
	
	public ViewContainter(Context c)
	{
		this.context=c;
	}

    protected Context getContext()
    {
        return context;
    }


    
    public abstract View getView();

    public NavigationViewContainer getParentContainer() {
        return parentContainer;
    }

    public void setParentContainer(NavigationViewContainer parentContainer) {
        this.parentContainer = parentContainer;
    }

    public void onResume()
    {

    }



   /**
    * Hide and show change visibility only while a parent container is set.
    */
   public void hide()
   {
       if (parentContainer != null) {
           getView().setVisibility(View.GONE);
       }
   }


   public void show()
   {
       if (parentContainer != null) {
           getView().setVisibility(View.VISIBLE);
       }
	 }

    public void onPause() {

    }
}
