/*
 * Shows notes as a scrolling list whose rows are built from a list of groups, where each group
 * contributes one title row followed by one row per note. The adapter flattens the groups into
 * positions using the same "size + 1" rule in getCount and getView, so the two must stay in step.
 * Groups whose index is below mSizeOfSameMonthList get a creation-month label; later groups get a
 * notebook title. Note rows show a cover that loads asynchronously, a name whose line count and
 * margins depend on its measured width, a date and, in edit state, a selection checkbox. Tapping a
 * note posts a message carrying its note id to the supplied Handler.
 */
package com.arcsoft.arcnote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.arcnote.utils.NoteLocation;
import com.arcsoft.arcnote.utils.ScaleUtils;
import com.arcsoft.arcnote.widget.CommonCheckBox;

import java.util.ArrayList;
import java.util.List;

/**
 * The list acts as its own item click listener, so item taps reach onItemClick below.
 */
public class NoteListView extends ListView implements
		AdapterView.OnItemClickListener {
    private Context mContext = null;

    /**
     * Each inner list is one group; its first element also supplies the title row's text (month
     * date or catalog name). It is replaced as a whole by updateData.
     */
    private List<ArrayList<NoteListItem>> mData = null;

    private AsyncImageLoader asyncImageLoader = null;
    private Handler mHandler = null;
    /**
     * Groups with index 0 to mSizeOfSameMonthList - 1 render a month label as their title; every
     * later group renders a notebook title. For example, with 2 and three groups, groups 0 and 1
     * are month groups and group 2 is a notebook group.
     */
    private int mSizeOfSameMonthList = 0; // The size of ArrayList<NoteListItem> which list are the same create month.
    private String tag = "NoteListView";
    /**
     * Added to the adapter position to give each notebook-title icon its own view id, which the
     * RIGHT_OF rule on the name beside it refers to.
     */
    private int ID_NOTEBOOK_TITLE = 1;
    /**
     * Scratch value that getView overwrites for every note row; it is only meaningful within a
     * single getView call.
     */
    private float textWith = 0; //the note name actual with
    private float ellipsisWidth = 0; //the ellipsis actual with
    private NoteListAdapter mAdapter;
    /**
     * Stays 0 outside edit state. It then narrows both the title's available width and its right
     * margin, and sizes the checkbox column.
     */
    private int checkboxWidth = 0;
    private boolean mbEditState = true;
    /**
     * The context must be an Activity, because the constructor casts it to register the list for
     * context menus; any other Context throws ClassCastException. bEditing is fixed for the life
     * of the view and decides whether checkboxes are created.
     */
    public NoteListView(Context context, List<ArrayList<NoteListItem>> data, int sizeOfSameMonthList,
    		Handler handler, AsyncImageLoader ImageLoader, boolean bEditing) {

        super(context);
        mContext = context;
        mData = data;
        mHandler = handler;
        mbEditState = bEditing;
        asyncImageLoader = ImageLoader;

        mSizeOfSameMonthList = sizeOfSameMonthList;
        if(mbEditState){
        	checkboxWidth = 68;
        }

        // A cache color hint of 0 (transparent) keeps the list from painting a solid color behind
        // rows while it scrolls.
        setCacheColorHint(0);
        setDividerHeight(0);
        mAdapter = new NoteListAdapter();

        // An invisible, unselectable header and footer add blank space at the top and bottom.
        // Because of the header, ListView positions are one higher than adapter positions, which
        // is why onItemClick subtracts 1.
        View headerView = new View(context);
        headerView.setVisibility(View.INVISIBLE);
        AbsListView.LayoutParams listParam = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ScaleUtils.scale(72));
        headerView.setLayoutParams(listParam);
        addHeaderView(headerView, null, false);


        View footerView = new View(context);
        footerView.setVisibility(View.INVISIBLE);
        AbsListView.LayoutParams listParam1 = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ScaleUtils.scale(71));
        footerView.setLayoutParams(listParam1);
        addFooterView(footerView, null, false);         
               
        // The header and footer are added before setAdapter because older ListView versions reject
        // addHeaderView once an adapter is set.
        setAdapter(mAdapter);        
        setOnItemClickListener(this);
	    
        ((Activity)mContext).registerForContextMenu(this);
    }

    /**
     * A null argument is ignored and the old data and title split stay in use. Otherwise both are
     * replaced and notifyDataSetChanged makes the list call getCount and getView again with the
     * new groups.
     */
    public void updateData(List<ArrayList<NoteListItem>> data, int sizeOfSameMonthList) {
 
    	if ( data != null)
    	{	
    		mSizeOfSameMonthList = sizeOfSameMonthList;
    		mData = data; 
    		mAdapter.notifyDataSetChanged();
    	}	

    }
    
	/**
	 * getItem and getItemId return placeholders; clicks are resolved by onItemClick's own mapping,
	 * not through the adapter.
	 */
	public class NoteListAdapter extends BaseAdapter {
		@Override
		public int getCount() {

			int noteCount = 0;
			for (int index = 0; index < mData.size(); ++index) {
				noteCount += (mData.get(index).size() + 1);
			}

			return noteCount;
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
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Walks the groups, subtracting size + 1 while the remaining position lies past the
            // current group's last note; what is left is 0 for the title or i for note i - 1.
            // Example with sizes 3 and 2: pos 5 becomes 5 - 3 - 1 = 1 in group 1, which is note 0;
            // pos 4 becomes 0 in group 1, its title; pos 3 stays in group 0 as note 2.
            int monthIndex = 0;
            int position = pos;
            //find the month index first:
            while (position > mData.get(monthIndex).size()) {
                position = position - mData.get(monthIndex).size() - 1; //here '-1' means the Title position
                ++monthIndex;
            }
            View itemView = null;

            // An empty group has only its title slot, and there is no first item to take text
            // from, so a blank View fills that row.
            if (mData.get(monthIndex).size() <= 0) {
        		itemView = new View(mContext);
                return itemView;
            }
            // position of 0 is the month title
            if (position == 0) {
                // Month title rows are rebuilt on every call. The touch listener returns true so
                // it consumes every touch, so the label neither highlights nor triggers item
                // clicks.
                if (monthIndex <= mSizeOfSameMonthList - 1) {
                    TextView label = new TextView(mContext);
                    label.setText(mData.get(monthIndex).get(position).getCreateMonthDate());
                    label.setTextColor(Color.BLACK);
                    label.setPadding(ScaleUtils.scaleY(10), 0, 0, 0);
                    label.setBackgroundResource(R.drawable.e_time_bg);
                    label.setGravity(Gravity.CENTER_VERTICAL);
                    AbsListView.LayoutParams listParam = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    label.setLayoutParams(listParam);
                    label.setOnTouchListener(new OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
                    itemView = label;
                } else {
                	// The notebook title has no id set, so the convertView check below never
                	// treats it as a reusable note row.
                	RelativeLayout notebookTitle = new RelativeLayout(mContext);
                	itemView = notebookTitle;
                	notebookTitle.setContentDescription(getResources().getString(R.string.desc_note_in_note_view));
                	notebookTitle.setBackgroundResource(R.drawable.e_time_bg);


                	RelativeLayout insideNoteBook = new RelativeLayout(mContext);
                	RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
    						LayoutParams.WRAP_CONTENT,
    						LayoutParams.WRAP_CONTENT);
                	titleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                	notebookTitle.addView(insideNoteBook, titleLayoutParams);

                	ImageView notelibraryIcon = new ImageView(mContext);
                	notelibraryIcon.setId(ID_NOTEBOOK_TITLE + pos);
                	notelibraryIcon.setImageResource(R.drawable.e_text_annotation);

                	RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
    	    				LayoutParams.WRAP_CONTENT,
    	    				LayoutParams.WRAP_CONTENT);
                    mParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    insideNoteBook.addView(notelibraryIcon,mParams);

                    TextView noteBookName = new TextView(mContext);
                    noteBookName.setText(mData.get(monthIndex).get(position).getCatalogName());
            		noteBookName.setTextColor(Color.BLACK);
            		noteBookName.setGravity(Gravity.CENTER);

            		RelativeLayout.LayoutParams namePara = new RelativeLayout.LayoutParams(
    	    				LayoutParams.WRAP_CONTENT,
    	    				LayoutParams.WRAP_CONTENT);
            		namePara.addRule(RelativeLayout.RIGHT_OF, notelibraryIcon.getId());
            		namePara.leftMargin = ScaleUtils.scaleY(10);
            		namePara.addRule(RelativeLayout.CENTER_VERTICAL);
                    insideNoteBook.addView(noteBookName, namePara);
                    notebookTitle.setOnTouchListener(new OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
                }
            } else {
                // The note index is position - 1 because position 0 of the group is the title.
                NoteListItem noteItem = mData.get(monthIndex)
                        .get(position - 1);
                // A null item makes getView return null for that row.
                if (noteItem == null) {
                    itemView = null;
                } else {
                    // The cover path is resolved against one of two user paths, picked by edit
                    // state; a null result means there is no cover image.
                    String path =  noteItem.getCacheFullPath(mbEditState ? UTILS.getDefaultUserPath() : UTILS.getCurrentUserPath());

                    // drop the cached bitmap so it is decoded again
                    if (noteItem.getForceDecodeCache()) {
                        // The cached bitmap is dropped and the flag is reset, so only the next
                        // getView for this note forces a fresh decode.
                        asyncImageLoader.clearCacheBitmap(path);
                        noteItem.setForceDecodeCache(false);
                    }
                    Log.d(tag, "getView pos:"+pos+",note name:"+noteItem.getNoteName());
                    // Only rows built by the branch below carry the id note_list, so only those
                    // are reused. Every child must then be reset for the new note, since it still
                    // shows the previous note's values.
                    if ((convertView != null) && (convertView instanceof RelativeLayout)
                            && (convertView.getId() == R.id.note_list)) {
                        final RelativeLayout mNoteListItem = (RelativeLayout) convertView;
                        itemView = mNoteListItem;
                        // The row is tagged with its adapter position for code that reads that tag
                        // later.
                        mNoteListItem.setTag(R.id.note_list_index,pos);
                        ImageView iv = (ImageView) mNoteListItem.findViewById(R.id.note_list_image);
                        final ImageView imageView = iv;

                        Log.d(tag, "getView findViewById final ImageView iv="+imageView);


                        // The path tag is set even when the path is null. Then any load still
                        // pending for this recycled view finds a null tag and leaves the default
                        // cover in place.
                        if (path == null) // no snapshot image: use the default cover.
                        {
                            imageView.setTag(R.id.tag_image_path,path);
                            // Notes with audio get the voice cover; all others get the default
                            // cover.
                            if(noteItem!=null && noteItem.getAudioCount() > 0)
                            	imageView.setImageResource(R.drawable.voice_cover);
                            else
                            	imageView.setImageResource(R.drawable.default_cover);
                        } else {
                            Log.d(tag,"asyncImageLoader.loadBitmap");
                            imageView.setTag(R.id.tag_image_path, path);
                            // The image view is tagged with the path before loading. The callback
                            // only sets the bitmap if the tag still equals the loaded path, so a
                            // load that finishes after the view was recycled for another note is
                            // dropped. A bitmap returned at once is shown immediately.
                            Bitmap cacheBitmap = asyncImageLoader.loadBitmap(
                                    path, new AsyncImageLoader.ImageCallback() {
                                        @Override
                                        public void imageLoaded(
                                                Bitmap imageBitmap, String imagePath) {
                                            Log.d(tag,"ImageView2="+imageView+",Async setImageBitmap Path="+imagePath);
                                            String jsTagPath = (String)imageView.getTag(R.id.tag_image_path);
                                            if(jsTagPath!=null && jsTagPath.equals(imagePath)){
                                            	imageView.setImageBitmap(imageBitmap);
                                            }else{
                                            	Log.d(tag,"No longer the same path for this image view!View="+imageView);
                                            }

                                        }
                                    });
                            if (cacheBitmap != null) {
                                Log.d(tag,"ImageView2="+imageView+",setImageBitmap Path="+path);
                                imageView.setImageBitmap(cacheBitmap);
                            }
                        }
                        TextView pageNum = (TextView) mNoteListItem.findViewById(R.id.note_list_page_num);
                        // The page count is padded with a space on each side to fit the rounded
                        // page background.
                        pageNum.setText(" "+noteItem.getPageNum()+" ");

                    	TextView title = (TextView) mNoteListItem.findViewById(R.id.note_list_name);
                    	title.setId(R.id.note_list_name);
                		title.setTextColor(Color.rgb(0x52, 0x52, 0x52));
                		title.setPadding(0, 0, 0, 0);

                		// The font size is fixed first, because both measured widths below depend
                		// on the paint's current size.
                		calTitleFontSize(title);
                        TextPaint textPaint = title.getPaint();
                        textWith = textPaint.measureText(noteItem.getNoteName());
                        // width reserved for the ellipsis
                        String tempName = "\ufffd\ufffd";
                        // The ellipsis allowance is the measured width of this fixed two-character
                        // string at the title's size.
                        ellipsisWidth = textPaint.measureText(tempName);
                        //预留170px给照片和页码，以及间距
                        PictureNoteGlobalDef.DISPLAY_WIDTH_TITLE = PictureNoteGlobalDef.DISPLAY_WIDTH - ScaleUtils.scaleY(170) - (int)(ellipsisWidth+0.5) -ScaleUtils.scaleY(checkboxWidth);
                		// The shared title width is recomputed on every row from the display width
                		// minus fixed reserves, the rounded ellipsis width and the checkbox
                		// column. A name narrower than that is shown on one line. Wider names get
                		// exactly two lines, whose end is ellipsized only on newer SDK levels.
                		if (textWith < PictureNoteGlobalDef.DISPLAY_WIDTH_TITLE){
                            title.setSingleLine();
                            title.setText(noteItem.getNoteName());
                		}else {
                			// Ellipsize is cleared before the line counts change, because a
                			// recycled view may still hold the end ellipsis from an earlier row.
                			title.setSingleLine(false);
                            title.setEllipsize(null);
                            title.setMaxLines(2);
                            title.setLines(2);
                            //Android4的兼容性问题
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            	// The END ellipsis is applied only from this SDK level up; below
                            	// it the two-line title is simply cut off.
                            	title.setEllipsize(TextUtils.TruncateAt.END);
                            }
                            title.setText(noteItem.getNoteName());
                		}

                    	RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                    			LayoutParams.WRAP_CONTENT,
	    				LayoutParams.WRAP_CONTENT);
                    	// One-line titles get larger top margins on the title, date icon and date
                    	// text (10/20/14 against 2/10/4). This keeps the row's content about the
                    	// same height as a two-line title.
                    	if (textWith < PictureNoteGlobalDef.DISPLAY_WIDTH_TITLE)
                    	{
               			   param.topMargin = ScaleUtils.scaleX(10);
                    	}
                    	else
                    	{
                    		param.topMargin = ScaleUtils.scaleX(2);
                    	}
                    	param.leftMargin = ScaleUtils.scaleY(15);
                    	param.rightMargin = ScaleUtils.scaleY(checkboxWidth+15);
                    	title.setLayoutParams(param);


                    	ImageView dateIcon = (ImageView) mNoteListItem.findViewById(R.id.note_list_date_icon);
                    	dateIcon.setId(R.id.note_list_date_icon);
    					param = new RelativeLayout.LayoutParams(
    		    				ScaleUtils.scale(16),
    		    				ScaleUtils.scale(16));
    					// The date icon and date text are placed BELOW the title through its id,
    					// which is why the title's id is set again above.
    					param.addRule(RelativeLayout.BELOW, title.getId());
    					if (textWith < PictureNoteGlobalDef.DISPLAY_WIDTH_TITLE)
                    	{
    						param.topMargin = ScaleUtils.scaleX(20);
                    	}
                    	else
                    	{
                    		param.topMargin = ScaleUtils.scaleX(10);
                    	}
    					param.leftMargin = ScaleUtils.scaleX(15);
    					dateIcon.setLayoutParams(param);

                    	TextView date = (TextView) mNoteListItem.findViewById(R.id.note_list_date_text);
                    	date.setText(UTILS.getDateFormat(UTILS.getCurTimeFromGMT(noteItem.getCreatTime()), mContext));
                    	date.setTextSize(14);
                    	date.setSingleLine();
                    	date.setEllipsize(TextUtils.TruncateAt.END);
                    	date.setTextColor(Color.rgb(0x93, 0x95, 0x94));
                    	date.setGravity(Gravity.CENTER);
                    	param = new RelativeLayout.LayoutParams(
                    			LayoutParams.WRAP_CONTENT,
                    			LayoutParams.WRAP_CONTENT);
                    	    param.addRule(RelativeLayout.BELOW, title.getId());
                    	    param.addRule(RelativeLayout.RIGHT_OF, dateIcon.getId());
                    	if (textWith < PictureNoteGlobalDef.DISPLAY_WIDTH_TITLE)
                    	{
               			   param.topMargin = ScaleUtils.scaleX(14);
                    	}
                    	else
                    	{
                    		param.topMargin = ScaleUtils.scaleX(4);
                    	}
                    	param.leftMargin = ScaleUtils.scaleY(5);
                    	date.setLayoutParams(param);

                    	// The checkbox is retagged with the new note before setChecked. Then, if
                    	// setting the state fires its listener, setSelected writes to the current
                    	// note and not to the note the view showed before.
                    	if(mbEditState)
                    	{
                    		final CommonCheckBox checkbox = (CommonCheckBox) mNoteListItem.findViewById(R.id.note_list_checkbox);
                    		checkbox.setTag(R.id.note_list_guid, noteItem);
                            checkbox.setChecked(noteItem.isSelected());
                    	}

                    } else {
                    	// Builds a fresh note row. The ids set here are the ones the reuse branch
                    	// looks up with findViewById, so the two branches must use the same ids.
                    	RelativeLayout mNoteListItem = new RelativeLayout(mContext);
                    	itemView = mNoteListItem;

                    	mNoteListItem.setTag(R.id.note_list_index,pos);
	    		    	mNoteListItem.setId(R.id.note_list);
	    		    	// This row-level path tag is set only when the row is created; the reuse
	    		    	// branch does not update it.
	    		    	mNoteListItem.setTag(R.id.tag_image_path,path);
                    	mNoteListItem.setBackgroundResource(R.drawable.gridbg);
                    	ImageView iv1 = new ImageView(mContext);
                        final ImageView imageView = iv1;
                        Log.d(tag, "getView New final ImageView iv="+imageView);
                    	iv1.setId(R.id.note_list_image);
	    				iv1.setScaleType(ImageView.ScaleType.CENTER);
        				if (path == null) // no snapshot image: use the default cover.
                        {

        					imageView.setTag(R.id.tag_image_path,path);
        					if(noteItem!=null && noteItem.getAudioCount() > 0)
        						imageView.setImageResource(R.drawable.voice_cover);
	                    	else
	                            imageView.setImageResource(R.drawable.default_cover);
                        } else {
                        	imageView.setTag(R.id.tag_image_path,path);
		    		    	Bitmap cacheBitmap = asyncImageLoader.loadBitmap(
		                                path, new AsyncImageLoader.ImageCallback() {
		                                    @Override
		                                    public void imageLoaded(
		                                            Bitmap imageBitmap, String imagePath) {
		                                        Log.d(tag,"ImageView1="+imageView+",Async setImageBitmap Path="+imagePath);
		                                        String jsTagPath = (String)imageView.getTag(R.id.tag_image_path);
		                                        if(jsTagPath!=null && jsTagPath.equals(imagePath)){
		                                        	imageView.setImageBitmap(imageBitmap);
		                                        }else{
		                                        	Log.d(tag,"No longer the same path for this image view!View="+imageView);
		                                        }

		                                    }
		                                });
		                        if (cacheBitmap != null) {
		                            Log.d(tag,"ImageView1="+imageView+",setImageBitmap Path="+path);
		                            imageView.setImageBitmap(cacheBitmap);
		                        }
                        }

                    	// Row height is scale(145). The page background is 142x126 at offset
                    	// (13,12), and the cover is 125x110 at (22,15). The cover is added after
                    	// the background so it is drawn on top of it.
                    	AbsListView.LayoutParams listParam = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ScaleUtils.scale(145));
                		mNoteListItem.setLayoutParams(listParam);

                		ImageView showNote = new ImageView(mContext);
                		// This id lets the page number and the title/date block position
                		// themselves against the page background.
                		showNote.setId(14);
                		showNote.setImageResource(R.drawable.e_note);
                		RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
    		    				ScaleUtils.scale(142),
    		    				ScaleUtils.scale(126));
                		mParams.topMargin = ScaleUtils.scale(12);
                		mParams.leftMargin = ScaleUtils.scale(13);
                		mNoteListItem.addView(showNote,mParams);

                		if(mbEditState)
                    	{
	                		// The listener reads the note from the checkbox tag, not from the
	                		// captured noteItem. A reused row's checkbox therefore updates
	                		// whichever note it was last tagged with.
	                		final CommonCheckBox checkbox = new CommonCheckBox(mContext);
	                		checkbox.setId(R.id.note_list_checkbox);
                    		checkbox.setTag(R.id.note_list_guid, noteItem);
	                		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked)
								{
									 NoteListItem notelistItem = (NoteListItem) buttonView.getTag(R.id.note_list_guid);

						                notelistItem.setSelected(isChecked);

								}
							});
	                		// The tag and listener are set before setChecked, so an immediate
	                		// change event can already find its note.
	                		checkbox.setChecked(noteItem.isSelected());
	                		// The checkbox fills the row height in a column scaleY(checkboxWidth)
	                		// wide at the right edge. The title's right margin reserves the same
	                		// width so the title does not overlap it.
	                		mParams = new RelativeLayout.LayoutParams(
	            	    			ScaleUtils.scaleY(checkboxWidth),
	            	    			LayoutParams.MATCH_PARENT);
	                		mParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	                		mParams.addRule(RelativeLayout.CENTER_VERTICAL);
	                		mNoteListItem.addView(checkbox,mParams);
                    	}

	                	mParams = new RelativeLayout.LayoutParams(
    		    				ScaleUtils.scale(125),
    		    				ScaleUtils.scale(110));
	                	mParams.topMargin = ScaleUtils.scale(15);
	                	mParams.leftMargin = ScaleUtils.scale(22);
	                	mNoteListItem.addView(iv1, mParams);

	                	TextView pageNum = new TextView(mContext);
                    	pageNum.setTextColor(Color.WHITE);
                    	pageNum.setId(R.id.note_list_page_num);
                    	pageNum.setText(" "+noteItem.getPageNum()+" ");
                    	pageNum.setGravity(Gravity.CENTER);
                    	pageNum.setTextSize(12);
                    	mParams = new RelativeLayout.LayoutParams(
    		    				LayoutParams.WRAP_CONTENT,
    		    				LayoutParams.WRAP_CONTENT);

                    	// The page number sits inside the bottom-right corner of the page
                    	// background, offset by the bottom and right margins.
                    	mParams.addRule(RelativeLayout.ALIGN_BOTTOM, showNote.getId());
                    	mParams.addRule(RelativeLayout.ALIGN_RIGHT, showNote.getId());
                    	mParams.bottomMargin = ScaleUtils.scaleX(14);
                    	mParams.rightMargin = ScaleUtils.scaleY(10);

                    	pageNum.setBackgroundResource(R.drawable.e_page_bg_sm);
                    	mNoteListItem.addView(pageNum,mParams);

                    	// The name, date icon and date go into a nested layout placed to the right
                    	// of the page background and centered vertically. Their BELOW and RIGHT_OF
                    	// rules therefore resolve within that layout.
                    	RelativeLayout itemTitleDate = new RelativeLayout(mContext);
                    	TextView title = new TextView(mContext);
                    	title.setId(R.id.note_list_name);
                    	title.setText(noteItem.getNoteName());
                		title.setTextColor(Color.rgb(0x52, 0x52, 0x52));

                		// The same width test as in the reuse branch, except that END ellipsize is
                		// applied at all SDK levels and only the maximum line count is set, not a
                		// fixed count.
                		calTitleFontSize(title);
                        TextPaint textPaint = title.getPaint();
                        textWith = textPaint.measureText(noteItem.getNoteName());
                        // width reserved for the ellipsis
                        String tempName = "\ufffd\ufffd";
                        ellipsisWidth = textPaint.measureText(tempName);
                        //预留170px给照片和页码，以及间距
                         PictureNoteGlobalDef.DISPLAY_WIDTH_TITLE = PictureNoteGlobalDef.DISPLAY_WIDTH - ScaleUtils.scaleY(170) - (int)(ellipsisWidth+0.5)-ScaleUtils.scaleY(checkboxWidth);
                		if (textWith < PictureNoteGlobalDef.DISPLAY_WIDTH_TITLE){
                            title.setSingleLine();
                		}else {
                			title.setSingleLine(false);
                            title.setMaxLines(2);
                		}
                        title.setEllipsize(TextUtils.TruncateAt.END);
                    	mParams = new RelativeLayout.LayoutParams(
    		    				LayoutParams.WRAP_CONTENT,
    		    				LayoutParams.WRAP_CONTENT);
                    	if (textWith < PictureNoteGlobalDef.DISPLAY_WIDTH_TITLE)
                    	{
               			    mParams.topMargin = ScaleUtils.scaleX(10);
                    	}
                    	else
                    	{
                    		mParams.topMargin = ScaleUtils.scaleX(2);
                    	}
                    	mParams.leftMargin = ScaleUtils.scaleY(15);
                    	mParams.rightMargin = ScaleUtils.scaleY(checkboxWidth+15);
                    	itemTitleDate.addView(title, mParams);

                    	ImageView dateIcon = new ImageView(mContext);
                    	dateIcon.setImageResource(R.drawable.e_time);
                    	dateIcon.setId(R.id.note_list_date_icon);
    					mParams = new RelativeLayout.LayoutParams(
    		    				ScaleUtils.scale(16),
    		    				ScaleUtils.scale(16));
    					mParams.addRule(RelativeLayout.BELOW, title.getId());
    					if (textWith < PictureNoteGlobalDef.DISPLAY_WIDTH_TITLE)
                    	{
    						mParams.topMargin = ScaleUtils.scaleX(20);
                    	}
                    	else
                    	{
                    		mParams.topMargin = ScaleUtils.scaleX(10);
                    	}
    					mParams.leftMargin = ScaleUtils.scaleY(15);
    					itemTitleDate.addView(dateIcon, mParams);

                    	TextView date = new TextView(mContext);
                    	date.setId(R.id.note_list_date_text);
                    	date.setText(UTILS.getDateFormat(UTILS.getCurTimeFromGMT(noteItem.getCreatTime()), mContext));
                    	date.setTextSize(14);
                    	date.setSingleLine();
                    	date.setEllipsize(TextUtils.TruncateAt.END);
                    	date.setTextColor(Color.rgb(0x93, 0x95, 0x94));
                    	date.setGravity(Gravity.CENTER);
                    	mParams = new RelativeLayout.LayoutParams(
    		    				LayoutParams.WRAP_CONTENT,
    		    				LayoutParams.WRAP_CONTENT);
                    	mParams.addRule(RelativeLayout.BELOW, title.getId());
                    	mParams.addRule(RelativeLayout.RIGHT_OF, dateIcon.getId());
                    	if (textWith < PictureNoteGlobalDef.DISPLAY_WIDTH_TITLE)
                    	{
               			   mParams.topMargin = ScaleUtils.scaleX(14);
                    	}
                    	else
                    	{
                    		mParams.topMargin = ScaleUtils.scaleX(4);
                    	}
                    	mParams.leftMargin = ScaleUtils.scaleY(5);
                    	itemTitleDate.addView(date, mParams);

                    	mParams = new RelativeLayout.LayoutParams(
    		    				LayoutParams.MATCH_PARENT,
    		    				ScaleUtils.scale(110));

                    	mParams.addRule(RelativeLayout.RIGHT_OF, showNote.getId());
                    	mParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    	mNoteListItem.addView(itemTitleDate, mParams);

                    	// A thin divider image is pinned to the row's bottom edge, one scaled
                    	// pixel above it.
                    	ImageView line = new ImageView(mContext);
                    	line.setImageResource(R.drawable.e_line);
                    	line.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        mParams = new RelativeLayout.LayoutParams(
    		    				LayoutParams.MATCH_PARENT,
    		    				ScaleUtils.scale(2));
                        mParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        mParams.bottomMargin = ScaleUtils.scaleX(1);
                        mNoteListItem.addView(line, mParams);
                    }
                }
            }
            return itemView;
        }
    }

	/**
	 * The list position includes the header row, so it is shifted down by one before being mapped.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

        // 因为有一个Header View，position需要向前移位
        int monthIndex = 0;
        int index = position - 1;       
        
        // The flat index is mapped to a group and item index by UTILS.getListNoteLocation. A null
        // result means the position has no note, for example a title row, and the click is
        // ignored.
        NoteLocation noteLocation = UTILS.getListNoteLocation(index, mData);
        
        if(noteLocation == null)
        {
        	return;
        }
        monthIndex = noteLocation.getMonthIndex();
        index = noteLocation.getIndex();

        NoteListItem noteItem = mData.get(monthIndex).get(index);

        // 选中此笔记，进入此笔记
        if (noteItem != null) {
			// The note id is cast to int to fit the message's arg1, and arg2 is always 0. The
			// Handler owner decides what happens next.
			Message msg = mHandler.obtainMessage(
					PictureNoteGlobalDef.MSG_START_PAGELIST_FROM_NOTELIST,
					(int) noteItem.getNoteID(), 0);
			mHandler.sendMessage(msg);
        }

    }

    /**
     * Finds the smallest text size, starting from 10, whose line height plus 2 reaches 30% of
     * scale(126). Example: if scale(126) is 126, the threshold is 37.8, and the size grows one
     * step at a time until descent - top + 2 is at least 37.8. If size 10 already meets it, the
     * size stays at 10.
     */
    private void calTitleFontSize(TextView title){
    	float descent = 0;
    	float top = 0;
		float title_font_size_min = 0;
		int i = 10; //text size
		title.setTextSize(i);
		//最大字体为 （笔记高度的一半）*0.6
		title_font_size_min = (float)(ScaleUtils.scale(126) * 0.3);
        // Font metrics are re-read after every size change, because top and descent follow the
        // paint's current text size.
        Paint.FontMetrics fm =  title.getPaint().getFontMetrics();
        descent  = fm.descent;
        top = fm.top;
        while((descent - top + 2) < title_font_size_min)
		{
			i++;
			title.setTextSize(i);
	        fm =  title.getPaint().getFontMetrics();
	        descent  = fm.descent;
	        top = fm.top;
	    }
    }
}
