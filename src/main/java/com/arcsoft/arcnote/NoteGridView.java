/*
 * Shows notes as a scrolling grid split into sections: each inner list of the nested data gets one
 * title row, followed by rows of up to NUM_COLUMN note cells. The inner adapter turns groups into
 * list positions by arithmetic alone, both in getCount and when getView maps a position back to a
 * group and row, so the two formulas must stay in step. Cells load thumbnails through the shared
 * AsyncImageLoader and tag each image view with its path, so late callbacks for recycled views are
 * ignored. Tapping a cell posts the note's ID to the supplied Handler, and updateData swaps in new
 * groups and refreshes the adapter.
 */
package com.arcsoft.arcnote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.arcnote.AsyncImageLoader.ImageCallback;
import com.arcsoft.arcnote.utils.ScaleUtils;

import java.util.ArrayList;
import java.util.List;

public class NoteGridView extends ListView {

	/**
	 * Groups of notes, read on every getCount and getView call; replaced only through the
	 * constructor or updateData.
	 */
	private List<ArrayList<NoteListItem>> mData = null;

	private String tag = "NoteGridView";
	private Handler mHandler;
	private Context mContext;
	private NoteGridAdapter mAdapter;
	private AsyncImageLoader asyncImageLoader = null;
	/**
	 * Number of leading groups whose title row shows the month date; groups from this index on
	 * show the catalog name of their first note instead.
	 */
	private int mSizeOfSameMonthList = 0;
	/**
	 * Base for the title icon's view id, offset by the list position so the date text can be
	 * placed RIGHT_OF that id.
	 */
	private int ID_NOTEBOOK_TITLE = 1;
	/**
	 * Cells per row, used by every position and index formula in the adapter; the constructor
	 * overwrites this default.
	 */
	private int NUM_COLUMN = 3;

	/**
	 * The context is later cast to Activity to register cells for the context menu, so it must be
	 * an Activity.
	 */
	public NoteGridView(Context context,List<ArrayList<NoteListItem>> data,int sizeOfSameMonthList,Handler handler,AsyncImageLoader ImageLoader,int columnNum) {
		super(context);

		mContext = context;
		mData = data;
		mHandler = handler;
		asyncImageLoader = ImageLoader;
		NUM_COLUMN = columnNum;
		mSizeOfSameMonthList = sizeOfSameMonthList;
		
		setCacheColorHint(Color.TRANSPARENT);
		setDividerHeight(0);
		mAdapter = new NoteGridAdapter();
		
		
        // Invisible spacers above and below the rows add blank scroll room of scaled height;
        // passing false keeps them from being selectable.
        View headerView = new View(context);
        headerView.setVisibility(View.INVISIBLE);
        AbsListView.LayoutParams listParam = new AbsListView.LayoutParams(
        		LayoutParams.FILL_PARENT,
        		ScaleUtils.scale( 72 ));
        headerView.setLayoutParams(listParam);
        
        addHeaderView(headerView, null, false);
        
        View footerView = new View(context);
        footerView.setVisibility(View.INVISIBLE);
        AbsListView.LayoutParams listParam1 = new AbsListView.LayoutParams(
        		LayoutParams.FILL_PARENT,
        		ScaleUtils.scale(71 ));
        footerView.setLayoutParams(listParam1);
        
        addFooterView(footerView, null, false);
        
		// The header and footer are added before the adapter is set, which older ListView versions
		// require.
		setAdapter(mAdapter);

	}

	/**
	 * A null list is ignored and the previous data and month count stay in place.
	 */
	public void updateData(List<ArrayList<NoteListItem>> data,int sizeOfSameMonthList) {
		if (data != null) {
			mData = data;
			mSizeOfSameMonthList = sizeOfSameMonthList;
			mAdapter.notifyDataSetChanged();
		}
	}

	public class NoteGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			int count = 0;
			{
				// each group takes one title row plus its rows of notes
				for (int i = 0; i < mData.size(); i++) {
					// For example, with 3 columns, 7 notes give (6/3)+2 = 4 rows, one title and
					// three note rows. An empty group gives (-1/3)+2 = 2, since Java integer
					// division truncates toward zero, and getView turns its rows into blank views.
					count += (((mData.get(i).size()) - 1) / NUM_COLUMN) + 2;
				}

			}
			return count;
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int postionTempNum = position;
			int month = 0;
			int pos = 0;
			{
				// find the group of this position and the row within it
				while (postionTempNum > ((((mData.get(month).size()) - 1) / NUM_COLUMN) + 1)) {
					// Traced with 3 columns and groups of 7 and 2 notes: position 5 exceeds group
					// 0's last index 3, so 4 rows are subtracted, giving 1 in group 1. Since 1 is
					// not above (1/3)+1 = 1, it is note row 1 of group 1.
					postionTempNum -= (((mData.get(month).size()) - 1) / NUM_COLUMN + 2);
					month++;
				}

			}
			pos = postionTempNum;

			View view = null;
			// Covers groups with no notes, whose two counted rows have nothing to show.
			if (mData.get(month).size() <= 0) {
				return new View(mContext);
			}

			if (pos == 0) {
				// True when month is at least mSizeOfSameMonthList, meaning this group is titled
				// by catalog rather than by month.
				if (0 < (month - (mSizeOfSameMonthList - 1))) {
					
					RelativeLayout item = new RelativeLayout(mContext);
					item.setBackgroundResource(R.drawable.e_time_bg);
					
				    RelativeLayout centreContent = new RelativeLayout(mContext);
				    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				    params.addRule(RelativeLayout.CENTER_IN_PARENT);				    				    				    		    
		            item.addView(centreContent,params);
		            
		            ImageView icon = new ImageView(mContext);
		            // The id is made from the position so the RIGHT_OF rule for the text has a set
		            // id to point to.
		            icon.setId(ID_NOTEBOOK_TITLE + position);
		            icon.setImageResource(R.drawable.e_text_annotation);
		            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				    params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				    params1.addRule(RelativeLayout.CENTER_VERTICAL);
		            centreContent.addView(icon,params1);

					
					
					TextView date = new TextView(mContext);

					date.setText(mData.get(month).get(0).getCatalogName());
					date.setTextColor(Color.BLACK);
					date.setGravity(Gravity.CENTER);
					
					RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					params2.addRule(RelativeLayout.RIGHT_OF, icon.getId());
					params2.leftMargin = ScaleUtils.scaleY(10);
					params2.addRule(RelativeLayout.CENTER_VERTICAL);
		            centreContent.addView(date,params2);	
					
					view = item;

					// Returning true consumes touches on title rows, so the list does not handle
					// them as tappable items.
					item.setOnTouchListener(new OnTouchListener(){
						@Override
						public boolean onTouch(View arg0, MotionEvent arg1) {
							return true;
						}						
					});
					
				} else {
					TextView date = new TextView(mContext);

					date.setText(mData.get(month).get(0).getCreateMonthDate());
					date.setTextColor(Color.BLACK);
					date.setBackgroundResource(R.drawable.e_time_bg);
					date.setGravity(Gravity.CENTER_VERTICAL);
					date.setPadding(ScaleUtils.scaleY(10), 0, 0, 0);

					AbsListView.LayoutParams params_item = new AbsListView.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					date.setLayoutParams(params_item);
					
					view = date;
					
					date.setOnTouchListener(new OnTouchListener(){
						@Override
						public boolean onTouch(View arg0, MotionEvent arg1) {
							return true;
						}						
					});
				}
			} else {
				LinearLayout linearList = null;
				// Title rows are never LinearLayouts, so only a recycled note row is reused here.
				if (convertView == null || !(convertView instanceof LinearLayout)) {
					linearList = new LinearLayout(mContext);
					linearList.setOrientation(LinearLayout.HORIZONTAL);
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

					linearList.setLayoutParams(params);
				} else {
					linearList = (LinearLayout) convertView;
				}

				// This row covers the notes from (pos-1)*NUM_COLUMN up to, but not including,
				// pos*NUM_COLUMN, cut off at the group's size; i is kept after the loop to count
				// the cells filled.
				int i = (pos - 1) * NUM_COLUMN;
				for (; i < mData.get(month).size() && i < (NUM_COLUMN * pos); i++) {
					final NoteListItem noteItem = mData.get(month).get(i);
					String path = noteItem.getCacheFullPath(UTILS.getCurrentUserPath());
					
					// A note flagged this way has its cached bitmap dropped, so the load below
					// decodes it again; the flag is then cleared so this happens once.
					if(noteItem.getForceDecodeCache()){
						asyncImageLoader.clearCacheBitmap(path);
						noteItem.setForceDecodeCache(false);
					}
					
					// cells are identified by their 1-based column in the row
					RelativeLayout itemrel = (RelativeLayout) linearList.findViewById(i + 1 - (pos - 1) * NUM_COLUMN);
					
					// Found only in a recycled row. Its subviews are refreshed in place, and its
					// tags are rewritten so a later click opens the note now shown.
					if (itemrel != null) {

						itemrel.setTag(R.id.tag_grid_month, month);
						itemrel.setTag(R.id.tag_grid_pos, i);

						
						ImageView iv = (ImageView) itemrel.findViewById(R.id.note_list_image);
						
						// Without a cache path the cover is chosen by content: a voice cover when
						// the note has audio, otherwise the default cover.
						if (path == null) {
							
							iv.setTag(R.id.tag_image_path, path);
							
							if(noteItem != null && noteItem.getAudioCount() > 0){
								iv.setImageResource(R.drawable.voice_cover);
							}else{
								iv.setImageResource(R.drawable.default_cover);
							}
							
						} else {
							
							iv.setTag(R.id.tag_image_path, path);
							
							Bitmap bitmap = asyncImageLoader.loadBitmap(path, new ImageCallback() {
								@Override
								public void imageLoaded(Bitmap bitmap, String imagePath) {
									// The view's path tag may have been changed by reuse since the
									// load began; the bitmap is applied only if it still matches
									// the loaded path.
									String jsTagPath = (String) iv.getTag(R.id.tag_image_path);
									if (jsTagPath != null && jsTagPath.equals(imagePath)) {
										iv.setImageBitmap(bitmap);
									} else {
										Log.d(tag, "No longer the same path for this image view!View=" + String.valueOf(iv));
									}
								}
							});
	
							// A non-null return means the bitmap was ready at once and is shown
							// now; otherwise the callback above sets it later.
							if (bitmap != null) {
								iv.setImageBitmap(bitmap);
							}
						}
						
						TextView pageNum = (TextView) itemrel.findViewById(R.id.note_grid_page_num);					
						pageNum.setText(Integer.valueOf(noteItem.getPageNum()).toString());
						TextView name = (TextView) itemrel.findViewById(R.id.note_grid_name); 					
						name.setText( noteItem.getNoteName() );
						name.setTextColor( Color.rgb(82, 82, 82));
						name.setSingleLine();
						name.setEllipsize(TruncateAt.END);
						
						TextView date = (TextView) itemrel.findViewById(R.id.note_list_date_text);
						date.setText(UTILS.getDateFormat(UTILS.getCurTimeFromGMT(noteItem.getCreatTime()), mContext));
						
						ImageView lock = (ImageView) itemrel.findViewById(R.id.note_grid_lock);
						if(noteItem.isLock()){
							lock.setVisibility(View.VISIBLE);
						}else{
							lock.setVisibility(View.INVISIBLE);
						}
													
					} else {
						RelativeLayout item = new RelativeLayout(mContext);
						item.setId(R.id.note_list);
						item.setTag(R.id.tag_grid_month, month);
						item.setTag(R.id.tag_grid_pos, i);
						// This replaces the id set two lines above; the cell's final id is its
						// 1-based column, which findViewById and the cleanup loop rely on.
						item.setId(i + 1 - (pos - 1) * NUM_COLUMN);
						item.setBackgroundResource(R.drawable.gridbg);

						item.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Month and index are read from the tags at click time, not
								// captured, because recycled cells get new tags.
								int month = (Integer)v.getTag(R.id.tag_grid_month); 
								int pos = (Integer)v.getTag(R.id.tag_grid_pos);
								Log.d(tag, "onClick month =" + month + "  pos = " + pos );
								// Checks the tags against the current data, which updateData may
								// have replaced or shrunk since the tags were set.
								if( month < mData.size() && pos < mData.get(month).size() ){
									NoteListItem noteItem = mData.get(month).get(pos);
									if (noteItem != null) {
										// The note ID goes in arg1, cast to int.
										Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_START_PAGELIST_FROM_NOTELIST,
												(int) noteItem.getNoteID(), 0);
										mHandler.sendMessage(msg);
									}
								}
							}
							
						});
						((Activity) mContext).registerForContextMenu(item);

						ImageView imageView = new ImageView(mContext);
						imageView.setId(R.id.note_list_image);
						imageView.setScaleType( ScaleType.CENTER );
						
						if (path == null) {
							
							imageView.setTag(R.id.tag_image_path, path);
							
							if(noteItem != null && noteItem.getAudioCount() > 0){
								imageView.setImageResource(R.drawable.voice_cover);
							}else{
								imageView.setImageResource(R.drawable.default_cover);
							}
							
						} else {
							
							imageView.setTag(R.id.tag_image_path, path);
							
							Bitmap bitmap = asyncImageLoader.loadBitmap(path, new ImageCallback() {
								@Override
								public void imageLoaded(Bitmap bitmap, String imagePath) {
									String jsTagPath = (String) imageView.getTag(R.id.tag_image_path);
									if (jsTagPath != null && jsTagPath.equals(imagePath)) {
										imageView.setImageBitmap(bitmap);
									} else {
										Log.d(tag, "No longer the same path for this image view!View=" + String.valueOf(imageView));
									}
								}
							});
	
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
						LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(
								ScaleUtils.scaleY(160),
								LayoutParams.WRAP_CONTENT);
						// Each cell has a fixed scaled width of 160, so a row's width grows with
						// NUM_COLUMN.
						item.setLayoutParams(imageParam);

						
						RelativeLayout.LayoutParams cParam = new RelativeLayout.LayoutParams(								
								ScaleUtils.scaleY(125),
								ScaleUtils.scale(110));
						cParam.topMargin =ScaleUtils.scaleX(10);
						cParam.leftMargin =ScaleUtils.scaleY(20);
						item.addView(imageView, cParam);
						
						ImageView frame = new ImageView(mContext);
						frame.setId(R.id.note_grid_frame);

						frame.setImageResource(R.drawable.e_note);

						
						cParam = new RelativeLayout.LayoutParams(
								ScaleUtils.scaleY(142),
								ScaleUtils.scale(126));
						cParam.topMargin =ScaleUtils.scaleX(7);
						cParam.leftMargin =ScaleUtils.scaleY(11);
						item.addView(frame, cParam);
						
						{
							ImageView lock = new ImageView(mContext);
							lock.setId(R.id.note_grid_lock);
							lock.setImageResource(R.drawable.e_lock);
							
							RelativeLayout.LayoutParams locknParam = new RelativeLayout.LayoutParams(ScaleUtils.scale(46),
									ScaleUtils.scale(46));
							locknParam.topMargin =ScaleUtils.scaleX(10);
							locknParam.leftMargin =ScaleUtils.scaleY(99);
							item.addView(lock, locknParam);
							
							// Only a new cell sets the lock's visibility here; recycled cells get
							// the same check in the branch above.
							if(noteItem.isLock()){
								lock.setVisibility(View.VISIBLE);
							}else{
								lock.setVisibility(View.INVISIBLE);
							}
						}
						
						{
							TextView pageNum = new TextView(mContext);
							pageNum.setId(R.id.note_grid_page_num);
							pageNum.setText(Integer.valueOf(noteItem.getPageNum()).toString());
							pageNum.setTextSize(12f);
							pageNum.setTextColor(Color.WHITE);
							pageNum.setGravity(Gravity.CENTER);
							pageNum.setBackgroundResource(R.drawable.e_page_bg_sm);
														
							RelativeLayout.LayoutParams pageParam = new RelativeLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
							// The page badge sits over the frame's bottom right corner, so the
							// frame needs its id set before these rules refer to it.
							pageParam.addRule(RelativeLayout.ALIGN_BOTTOM, frame.getId());
							pageParam.addRule(RelativeLayout.ALIGN_RIGHT, frame.getId());
							pageParam.bottomMargin =ScaleUtils.scaleX(14);
							pageParam.rightMargin = ScaleUtils.scaleY(10);
							item.addView(pageNum, pageParam);
						}
						
						{	
							LinearLayout linear = new LinearLayout(mContext);
							linear.setOrientation(LinearLayout.VERTICAL);
							RelativeLayout.LayoutParams linearParam = new RelativeLayout.LayoutParams(
									LayoutParams.FILL_PARENT,
									LayoutParams.WRAP_CONTENT);
							// The name and date column goes under the frame, using the frame id
							// set above.
							linearParam.addRule(RelativeLayout.BELOW, frame.getId());
							item.addView(linear, linearParam);
							
							{
								TextView name = new TextView(mContext);
								name.setId(R.id.note_grid_name);
								name.setText( noteItem.getNoteName() );
								name.setTextSize(12f);
								name.setTextColor( Color.rgb(82, 82, 82));
								name.setSingleLine();
								name.setEllipsize(TruncateAt.END);
								
								LinearLayout.LayoutParams nameParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,										
										LayoutParams.WRAP_CONTENT);
								nameParam.leftMargin = ScaleUtils.scaleY(11);							
								linear.addView(name, nameParam);
							}
							
							{
								LinearLayout linearTag = new LinearLayout(mContext);
								linearTag.setOrientation(LinearLayout.HORIZONTAL);
								LinearLayout.LayoutParams linearTagParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,										
										LayoutParams.WRAP_CONTENT);
								linearTagParam.leftMargin = ScaleUtils.scaleY(9);							
								linear.addView(linearTag, linearTagParam);
								
								{
									ImageView dateTag = new ImageView(mContext);
									dateTag.setImageResource(R.drawable.e_time);

									LinearLayout.LayoutParams dateTagParam = new LinearLayout.LayoutParams(ScaleUtils.scale(12),
											ScaleUtils.scale(12));
									dateTagParam.topMargin = ScaleUtils.scaleY(4);
									dateTagParam.leftMargin = ScaleUtils.scaleY(2);
									linearTag.addView(dateTag, dateTagParam);
									
								}
								
								{
									TextView date = new TextView(mContext);
									date.setId(R.id.note_list_date_text);

									date.setText(UTILS
											.getDateFormat(
													UTILS.getCurTimeFromGMT(noteItem.getCreatTime()),
													mContext));
									
									date.setTextSize(10f);									
									date.setSingleLine();
									date.setEllipsize(TruncateAt.END);
									date.setTextColor( Color.rgb(147, 149, 148) );
									date.setGravity(Gravity.CENTER);
									
									LinearLayout.LayoutParams dateParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,										
											LayoutParams.WRAP_CONTENT);
									dateParam.leftMargin = ScaleUtils.scaleY(2);							
									linearTag.addView(date, dateParam);
								}
							}
						}

						linearList.addView(item);
					}
				}

				// drop cells left over from a reused row
				int needClear = i - (pos - 1) * NUM_COLUMN;
				// For example, with 3 columns the last row of a 7-note group fills only index 6,
				// so needClear starts at 1 and cells with ids 2 and 3 are removed if this row was
				// recycled from a full one.
				for (; needClear < NUM_COLUMN; needClear++) {
					RelativeLayout item = (RelativeLayout) linearList.findViewById(needClear + 1);
					if (item != null) {
						linearList.removeView(item);
					}
				}

				view = linearList;
				// Consuming touches here keeps the list from treating the whole row as one item,
				// so only the cells react.
				linearList.setOnTouchListener(new OnTouchListener(){
					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						return true;
					}						
				});  
			}

			return view;
		}
	}
	
	/**
	 * Gives callers the column count set in the constructor.
	 */
	public int getColumnNum(){
		return NUM_COLUMN;
		
	}

}
