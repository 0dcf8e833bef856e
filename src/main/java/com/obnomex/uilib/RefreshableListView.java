/*
 * Adds a pull-to-refresh header as the list's first row. While that row is visible,
 * dispatchTouchEvent turns vertical drags into header height through setHeaderHeight, which also
 * flips the arrow and prompt when the height crosses pullThreshold. On release, onTouchEvent
 * either starts refreshing or lets the header shrink, and the handler animates the height one
 * message at a time; a new down in onInterceptTouchEvent drops those messages. performItemClick
 * hides the header row from click positions.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.landeszeitung.R;

public class RefreshableListView extends ListView {
	
	private View headerContainer = null;
	private View headerView = null;
	private ImageView arrowView = null;
	private ProgressBar progressBar = null;
	private TextView textView = null;
	
	private float downY = 0;
	private float lastY = 0;
	private int scrollTop = 0;
	private int startHeight = 0;
	private boolean flagSent = false;
	
	private boolean releaseReady = false;
	/**
	 * Set when a refresh starts; meanwhile the arrow and prompt stay put and every release settles
	 * the header at pullThreshold.
	 */
	private boolean refreshing = false;
	private int pullThreshold = 0;
	
	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeader();
	}

	public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHeader();
	}
	
	private void initHeader(){
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerContainer = inflater.inflate(R.layout.uilib_refreshable_list_header, null);
		headerView = headerContainer.findViewById(R.id.refreshable_list_header);
		arrowView = (ImageView)headerContainer.findViewById(R.id.refreshable_list_arrow);
		progressBar = (ProgressBar)headerContainer.findViewById(R.id.refreshable_list_progress);
		
		textView = (TextView)headerContainer.findViewById(R.id.refreshable_list_text);
		
		addHeaderView(headerContainer);
		
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		float density = displayMetrics.density;
		
		// At density 2 this is 124 px.
		pullThreshold = (int) (62 * density); // dp to px
				
		setHeaderHeight(0);
	}
	
	/**
	 * Redraws the current arrow image rotated 180 degrees about its center into a new bitmap, so
	 * each call flips its direction; the drawable needs a positive intrinsic width and height,
	 * which createBitmap requires.
	 */
	private void rotateArrow() {
        Drawable drawable = arrowView.getDrawable();  
        Bitmap bit = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable  
                .getIntrinsicHeight(), Bitmap.Config.ARGB_8888);  
        Canvas canvas = new Canvas(bit);
        canvas.save();  
        canvas.rotate(180, canvas.getWidth()/2f, canvas.getHeight()/2f); 
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable  
                .getIntrinsicHeight()); 
        drawable.draw(canvas);
        canvas.restore();
        arrowView.setImageBitmap(bit);
	}
	 
	private void setHeaderHeight(int h){
		
		if (h <= 1) {
			headerView.setVisibility(View.GONE);
		} else {
			headerView.setVisibility(View.VISIBLE);
		}
		
		AbsListView.LayoutParams containerParams = (AbsListView.LayoutParams) headerContainer.getLayoutParams();
		if(containerParams == null){
			containerParams = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		containerParams.height = h;
		headerContainer.setLayoutParams(containerParams);
		
		LinearLayout.LayoutParams viewParams = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		if(viewParams == null){
			viewParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		// Shifts the inner header up by pullThreshold minus h: with pullThreshold 124, h 60 gives
		// topMargin -64, and h 124 gives 0.
		viewParams.topMargin = -pullThreshold + h;
		
		headerView.setLayoutParams(viewParams);
		
		if(!refreshing){
			// Arrow and prompt flip only when h crosses pullThreshold in either direction; h
			// exactly at the threshold changes nothing, and nothing flips during a refresh.
			if(h > pullThreshold && !releaseReady){
				Animation arrowAnim = AnimationUtils.loadAnimation(getContext(), R.anim.uilib_refreshable_list_header_arrow_rotate);
				arrowView.startAnimation(arrowAnim);
				textView.setText(textView.getResources().getString(R.string.uiLibRefreshableListHeaderReleaseTxt));
				rotateArrow();
				releaseReady = true;
			}else if(h < pullThreshold && releaseReady){
				Animation arrowAnim = AnimationUtils.loadAnimation(getContext(), R.anim.uilib_refreshable_list_header_arrow_rotate);
				arrowView.startAnimation(arrowAnim);
				textView.setText(textView.getResources().getString(R.string.uiLibRefreshableListHeaderTxt));
				rotateArrow();
				releaseReady = false;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch drops queued height steps and records downY, lastY and the header's
			// current height as startHeight, so a drag resumes from wherever the header is.
			handler.removeMessages(0);
			handler.removeMessages(1);
			downY = ev.getY();
			lastY = downY;
			if (headerContainer.getLayoutParams() != null) {
				startHeight = headerContainer.getLayoutParams().height;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean res = false;
		try{
			if (ev.getAction() == MotionEvent.ACTION_MOVE
					&& getFirstVisiblePosition() == 0) {
	
				float dragDistance = ev.getY() - lastY;
				// The header follows half the finger travel from the down point: a 150 px drag
				// from startHeight 0 gives 75. The int cast applies before the division.
				int height = (int) (ev.getY() - downY) / 2 + startHeight;
				if (height < 0) {
					height = 0;
				}
	
				if (Math.abs(downY - ev.getY()) > ViewConfiguration.get(
						getContext()).getScaledTouchSlop()) {
					if (dragDistance > 0) {// pull down
						if (getChildAt(0).getTop() == 0) {
							setHeaderHeight(height);
							ev.setAction(MotionEvent.ACTION_CANCEL);
							flagSent = false;
						}
	
					} else if (dragDistance < 0) {// pull up
						if (getChildAt(0).getTop() == 0) {
							setHeaderHeight(height);
	
							// During a pull-up that has brought the next row to the top, this move
							// is passed on as a down event; flagSent limits that to once until a
							// pull-down or release clears it.
							if (getChildAt(1) != null
									&& getChildAt(1).getTop() <= 1
									&& !flagSent) {
								ev.setAction(MotionEvent.ACTION_DOWN);
								flagSent = true;
							}
						}
					}
				}
				lastY = ev.getY();
			}
			try{
				res = super.dispatchTouchEvent(ev);
			}catch(Exception e){
				// errors during dispatch are ignored
			}
		}catch(Throwable e){
			// errors during dispatch are ignored
		}
		return res;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// A release past the threshold starts a refresh and the header settles at
				// pullThreshold; otherwise it shrinks back to 0, but only while the first row sits
				// at the top.
				if (!refreshing) {
					if (releaseReady) {
						arrowView.setVisibility(View.INVISIBLE);
						progressBar.setVisibility(View.VISIBLE);
						textView.setText(textView.getResources().getString(R.string.uiLibRefreshableListHeaderLoadingTxt));
						refreshing = true;
						
						Handler handler = this.handler;
						Message moveCompleteUp = handler.obtainMessage(0, (int) (event.getY() - downY) / 2 + startHeight, 0);
						handler.sendMessage(moveCompleteUp);
					}else{
						Handler handler = this.handler;
						if (getChildAt(0).getTop() == 0) {
							Message moveBackUp = handler.obtainMessage(1, (int) (event.getY() - downY) / 2 + startHeight, 0);
							handler.sendMessage(moveBackUp);
						}
					}

				}else{
					Handler handler = this.handler;
					Message moveToReturn = handler.obtainMessage(0, (int) (event.getY() - downY) / 2 + startHeight, 0);
					handler.sendMessage(moveToReturn);
				}
				flagSent = false;
				break;
			case MotionEvent.ACTION_MOVE:
				scrollTop = getChildAt(0).getTop();
				break;
			default:
				break;
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean performItemClick(View view, int position, long id) {
		// Position 0 is the header row; its clicks are swallowed and other positions are shifted
		// down by one.
		if(position == 0){
			return true;
		}else{
			return super.performItemClick(view, position-1, id);
		}
	}

	/**
	 * Animates the header height: what 0 heads for pullThreshold and what 1 heads for 0, and each
	 * message sets arg1 and queues the next height a tenth of the remaining distance closer. With
	 * pullThreshold 124 and arg1 200, the steps go 200, 193, 187 and so on.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			int targetHeight = msg.what == 0?pullThreshold:0;
			int constantHeight = msg.arg1;
			
			if(constantHeight >= targetHeight){
				setHeaderHeight(constantHeight);
				int stepSize = (msg.arg1 - targetHeight) / 10;
				Handler handler = RefreshableListView.this.handler;
				// Within ten pixels of the target the step rounds to 0, so it falls back to 1; the
				// last height set is the target itself, and the next message, one below it, ends
				// the chain.
				Message followUpMsg = stepSize==0?handler.obtainMessage(msg.what, msg.arg1-1, 0):handler.obtainMessage(msg.what, msg.arg1 - stepSize, 0);
				handler.sendMessage(followUpMsg);
			}

		}
	};
}
