/*
 * Lets the user reorder rows by dragging a handle inside each row. A press in the middle of a row
 * that has the handle view arms dragging in onInterceptTouchEvent and records the grab geometry. A
 * caller then runs BeginDrag to copy that row into a translucent floating window. Moves reposition
 * the window and report swaps, and release or cancel removes the window and settles the order. The
 * fields dragPosition, dragSrcPosition, dragPoint and dragOffset are set on the down event and
 * read by every later step. Every position sent to DragListViewListener is the adapter position
 * minus one.
 */
package com.arcsoft.arcnote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.arcsoft.arcnote.utils.ScaleUtils;

public class DragListView extends ListView {
	private PageList mPictureViewContext = null;  
	 private WindowManager windowManager;  
	 private WindowManager.LayoutParams windowParams;  
	 /**
	  * Adapter position under the finger, refined during moves and on drop.
	  */
	 private int dragPosition;  
	 /**
	  * Slot the dragged item occupies now; it advances with each swap reported in onDrag, so the
	  * next move is reported from the latest slot.
	  */
	 private int dragSrcPosition;  
	 /**
	  * Finger distance from the top of the touched row, so the floating image keeps the same grab
	  * point.
	  */
	 private int dragPoint;  
	 /**
	  * Raw screen Y minus list-local Y at touch down, used to turn list coordinates into window
	  * coordinates.
	  */
	 private int dragOffset;  
	 private ImageView dragImageView;  
	 /**
	  * List-local Y limits above or below which onDrag scrolls the list.
	  */
	 private int upScrollBounce;  
	 private int downScrollBounce;  
	 String tag = "DragListView";
	 
	 private int mx = 0;
	 private int my = 0;
	 private int mRawY = 0;
	 
	 /**
	  * isStartDarg is true while the floating window is shown, and iseableDarg is true once a
	  * press has landed on a handle.
	  */
	 public boolean isStartDarg = false; 
	 public boolean iseableDarg = false;
	 public boolean issupportDarg = true;
	 
	 protected static interface DragListViewListener {  
	        public void onUpdateListPosition(int firstPosition, int secondPosition);  
	         public void onSetBlankDispayPosition(int datePosition);  
	         public void onSortPotoListItem(); 
	 }  
	 private DragListViewListener listener = null;  
	  
	 public DragListView(Context context, AttributeSet attrs) {  
	     super(context, attrs);  
		 scaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		 // The cast fails unless the view is inflated with a PageList as its context.
		 mPictureViewContext = (PageList)context;
	    
	 }
	 
	 public void setDragListViewListener(DragListViewListener listener) {  
	         this.listener = listener;  
	 }  
	 
	 public void setenableDrag(){
		 iseableDarg = true;
	 }
	 
	 public void setSupportedDrag(boolean bsupportDarg){
		 issupportDarg = bsupportDarg;
	 }
	 
	 public boolean getenableDrag(){
		 return iseableDarg;
	 }
	 
	 public void setdisableDrag(){
		 iseableDarg = false;
	 }
	 int xdarg = 0;
	 int ydarg = 0;
	 /**
	  * Needs an earlier down event on a valid row that is still visible. The row bitmap is copied
	  * and trimmed by ScaleUtils.scale(2) pixels at the bottom before the drawing cache is turned
	  * off, so the copy outlives the cache.
	  */
	 public void BeginDrag(){
		int firstnum = getFirstVisiblePosition();
	    ViewGroup itemView = (ViewGroup) getChildAt(dragPosition - firstnum); 
	    itemView.setDrawingCacheEnabled(true);  
	    Bitmap bm = itemView.getDrawingCache();  
	    Bitmap bmnew = Bitmap.createBitmap(bm);
	    bmnew = Bitmap.createBitmap(bmnew, 0, 0, bmnew.getWidth(), bmnew.getHeight()-ScaleUtils.scale(2));
	    itemView.setDrawingCacheEnabled(false);  
	    
	    startDrag(bmnew,xdarg,ydarg);
	    
	    if (listener != null)  
	    {  
	    	listener.onSetBlankDispayPosition(dragSrcPosition -1);   	
	    }  
	 }
	 
	 private int scaledTouchSlop ;
	 
	 @Override
	 public boolean onInterceptTouchEvent(MotionEvent ev) {  	
		 int action = ev.getAction();  
	     if(action == MotionEvent.ACTION_DOWN) {  
	           int x = (int) ev.getX();  
	            int y = (int) ev.getY();  
	             mx = x;
	             my = y;
	             mRawY = (int) ev.getRawY();
	            // Both start at the touched row, and the two drift apart only as swaps are
	            // reported.
	            dragSrcPosition  = dragPosition  = pointToPosition(x, y);  
	           
	            // A touch outside any row gets ordinary list handling.
	            if(dragPosition == AdapterView.INVALID_POSITION) {  
	            	 return super.onInterceptTouchEvent(ev);  
	            }  
	            
	            int firstnum = getFirstVisiblePosition();  
	            ViewGroup itemView = (ViewGroup) getChildAt(dragPosition - firstnum);  
	          dragPoint = y - itemView.getTop();
	          dragOffset = (int) (ev.getRawY() - y); 
		          View dragger = itemView.findViewById(PictureNoteGlobalDef.UI_DRAGLIST_MOVE);  
		          // To arm dragging, the row must have the handle view, x must be no more than 20
		          // px left of the handle, y must be more than 40 px inside the row's top and
		          // bottom, and the grab point must fall in the row's middle third. For example, a
		          // 120 px row accepts dragPoint between 41 and 79.
		          if (issupportDarg && (dragger != null && x > dragger.getLeft() - 20  && y < itemView.getBottom()-40&&
		        		  y > itemView.getTop()+40&&dragPoint > itemView.getHeight()/3 && dragPoint < itemView.getHeight()*2/3))  
		          {  
		        	  setenableDrag(); 
		                // For example, with a list height of 900, y 450 and slop 16: up = min(434,
		                // 300) = 300 and down = max(466, 600) = 600. Scrolling starts only after
		                // the finger moves past the slop and into the outer thirds.
		                upScrollBounce = Math.min(y - scaledTouchSlop,getHeight() / 3);  
		              downScrollBounce = Math.max(y + scaledTouchSlop, getHeight() * 2 / 3);  
		              xdarg = (itemView.getLeft());
			          ydarg = y;
		              
		          }
	     }  
	     // The event is never stolen here, so the list keeps scrolling and clicking until a drag
	     // window exists.
	     return super.onInterceptTouchEvent(ev);
	 }  
	
	 @Override  
	 public boolean onTouchEvent(MotionEvent ev) {  
		 // Events are consumed only while the floating image is showing.
		 if(dragImageView != null && dragPosition != AdapterView.INVALID_POSITION) {  
	         int action = ev.getAction();  
	         switch(action) {  
	         case MotionEvent.ACTION_UP:  
	        	 int upY = (int) ev.getY();  
		          // The window is removed first, and onDrop then settles the order from the
		          // release Y.
		          stopDrag();  
		          onDrop(upY); 
	              break;  
	         case MotionEvent.ACTION_CANCEL:  
	              // Cancel reports no further move, only clears the blank slot and asks for a
	              // re-sort.
	              stopDrag();  
	              if (listener != null) {  
	                  listener.onSetBlankDispayPosition(-1);  
	                  listener.onSortPotoListItem();  
	              }  
	              break;  
	         case MotionEvent.ACTION_DOWN:  
	               break;  
	         case MotionEvent.ACTION_MOVE:  
	               int moveY = (int) ev.getY();  
	              onDrag(moveY);  
	              break;  
	         }  
	         return true;  
	     }  
	 	return super.onTouchEvent(ev);   
	 } 
	 
	 /**
	  * Ends the drag from code. When the first child's top is 0 or more, the Y of -1 lies above it
	  * and onDrop settles on position 1.
	  */
	 public void endDrag(){
		 stopDrag();  
	  	onDrop(-1); 
	 }
	 
	 public void startDrag(Bitmap bm, int x, int y) {
		 stopDrag();  
	      
	      windowParams = new WindowManager.LayoutParams();  
	      windowParams.gravity = Gravity.TOP;  
	      windowParams.x = x;  
	      // For example, a touch at list Y 300 in a row whose top is 260 gives dragPoint 40, and
	      // raw Y 500 gives dragOffset 200. The window Y is then 300 - 40 + 200 = 460, the row's
	      // top on screen.
	      windowParams.y = y - dragPoint + dragOffset;  
	      
	      windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;  
	      windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;  
	      // Not touchable, so touches keep reaching the list underneath.
	      windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE  
	                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE  
	                            |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON  
	                            |WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;  
	      windowParams.format = PixelFormat.TRANSLUCENT;  
	      windowParams.windowAnimations = 0;  
	  
	      ImageView imageView = new ImageView(getContext());  
	      imageView.setImageBitmap(bm);      
	      // "window" is the value of Context.WINDOW_SERVICE.
	      windowManager = (WindowManager)getContext().getSystemService("window"); 
	      windowManager.addView(imageView, windowParams);  
	      dragImageView = imageView;  

	      isStartDarg = true;
	      
	 }
	 
	 public void stopDrag() {  
		isStartDarg = false;
		setdisableDrag();
		// Removal is guarded, so a repeat call is harmless once the image is gone.
		if(dragImageView != null)  
	     {  
			 windowManager.removeView(dragImageView);  
			dragImageView = null;  
	      }  
	 } 
	   
	 public void onDrag(int y) {  
		   if(dragImageView != null) {  
              windowParams.alpha = 0.8f;  
              windowParams.y = y - dragPoint + dragOffset;  
              windowManager.updateViewLayout(dragImageView, windowParams);  
		
		      int tempPosition = pointToPosition(100, y);  
		      
		      int temp = 3;
		      // Probing at x 100 and at 3 px above and below y, clamped to the visible rows, means
		      // a swap counts only when all three points hit the same row, which keeps swaps from
		      // flickering at row borders.
		      int tempPosTop = pointToPosition(100, Math.max(y-temp, getChildAt(0).getTop()));  
		      
		      int tempPosDow = pointToPosition(100, Math.min(getChildAt(getChildCount() - 1).getBottom(),y+temp));  
		      
		      Log.e(tag,"y = "+y);
		      Log.e(tag,"tempPosition = "+tempPosition);
		      Log.e(tag,"dragSrcPosition = "+dragSrcPosition);
		      if (tempPosition ==tempPosTop && tempPosition ==tempPosDow && tempPosition != AdapterView.INVALID_POSITION 
		    		  && tempPosition != dragSrcPosition )  
		      {  
		    	  Log.e(tag,"changed !!!");  
		    	 if (listener != null)  
		        	   listener.onUpdateListPosition(dragSrcPosition-1, tempPosition-1);  
		        
		        // The source slot follows the item so the next swap is reported from its new
		        // place.
		        dragSrcPosition = tempPosition;  
		        if (listener != null)  
		      	  listener.onSetBlankDispayPosition(dragSrcPosition -1);   	
		      } 
		   } 
		  
		 
	    // This runs even without a floating image and updates dragPosition by the same three-point
	    // rule.
	    int tempPosition = pointToPosition(100, y);  
	      int temp = 3;
	      int tempPosTop = pointToPosition(100, Math.max(y-temp, getChildAt(0).getTop()));    
	      int tempPosDow = pointToPosition(100, Math.min(getChildAt(getChildCount() - 1).getBottom(),y+temp)); 
	      if (tempPosition ==tempPosTop && tempPosition ==tempPosDow && tempPosition != AdapterView.INVALID_POSITION)  
	          dragPosition = tempPosition;
	    
	          // scroll the list while the dragged item is near the top or bottom edge
	          int height = 0;  
	          // The list shifts 38 px per move event. A positive value pushes the row down to
	          // reveal earlier rows, and a negative one reveals later rows.
	          if(y < upScrollBounce) {  
	               height = 38;  
	          } else if(y > downScrollBounce) {  
	               height = -38; 
	          }  
	          if(height != 0 && getChildAt(dragPosition - getFirstVisiblePosition()) != null){
	        	  setSelectionFromTop(dragPosition, getChildAt(dragPosition - getFirstVisiblePosition()).getTop() + height);
	          }
	 }  
	    
	   public void onDrop(int y) {  
	      int tempPosition = pointToPosition(100, y);  
	      int temp = 3;
	      int tempPosTop = pointToPosition(100, Math.max(y-temp, getChildAt(0).getTop()));   
	      int tempPosDow = pointToPosition(100, Math.min(getChildAt(getChildCount() - 1).getBottom(),y+temp));  
   
	      Log.e(tag,"onDrop y = "+y);
		      Log.e(tag,"onDrop tempPosition = "+tempPosition);
	      if (tempPosition ==tempPosTop && tempPosition ==tempPosDow && tempPosition != AdapterView.INVALID_POSITION)  
	           dragPosition = tempPosition;  
	      // A drop above the first visible row goes to position 1, and one below the
	      // second-to-last visible row goes to count minus 2; with 10 items that is 8.
	      if(y < getChildAt(0).getTop()) {   
	            dragPosition = 1;   
	      } else if(y > getChildAt(getChildCount() -2).getBottom()) {   
	            dragPosition = getAdapter().getCount() - 2;   
	      } 
	  
	      // The blank slot is cleared first, then a move is reported only if the slot changed, and
	      // the re-sort request always follows.
	      if(dragPosition >= 0 && dragPosition < getAdapter().getCount()) {   	    	  
	           if (listener != null)
	        	   listener.onSetBlankDispayPosition(-1);
	        	   
	           if (dragSrcPosition != dragPosition)
	           {
	        	   	if (listener != null)  
	       				listener.onUpdateListPosition(dragSrcPosition -1, dragPosition -1);
	           } 
	          if (listener != null)
	        	listener.onSortPotoListItem(); 
	      }   
	     
	 }  
}
