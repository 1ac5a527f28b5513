/*
 * Assigns recordings to notebook pages by time, so that each page learns which slice of which
 * recording was playing while it was current. First, setPageList keeps the eligible pages ordered
 * by creation time, and setAudioList turns each recording into a begin point and an end point.
 * Then bindAudioPage splits those points among the pages and attaches an AudioBinderInfo to each
 * page. The time points hold positions in the audio list, so that list and the sorted lists must
 * come from the same setAudioList call. One shared instance comes from getInstance and is dropped
 * by destroy.
 */
package com.arcsoft.arcnote;

import java.util.ArrayList;
import java.util.List;

public class AudioPageBinder {
    
    /**
     * Created lazily by getInstance and reset to null by destroy, so the next getInstance after
     * destroy builds an empty binder.
     */
    private static AudioPageBinder mInstance = null;
    
    private final static String tag = "AudioPageBinder";
    
    private List<PageListItem> mSortedPageList = null;   // 要求链表中的数据，按 getCreateTime() 的值从小到大排列
    private List<TimePoint> mSortedTimeList = null;   // 要求链表中的数据，按 getStartTime() 的值从小到大排列
    /**
     * Each TimePoint index is a position in this list, and bindAudioPage uses it to fetch the
     * recording's ID, so it must be set by setAudioList before binding.
     */
    private List<AudioItem> mAudioList = null;

    public AudioPageBinder() {
        mSortedPageList = new ArrayList<PageListItem>();
        mSortedTimeList = new ArrayList<TimePoint>();
        mAudioList = null;
    }
    
    public static AudioPageBinder getInstance() {
        if (null == mInstance) {
            mInstance = new AudioPageBinder();
        }
        return mInstance;
    }

    /**
     * A null list leaves the previous sorted pages in place. Otherwise the sorted list is rebuilt
     * from scratch by insertion sort.
     */
    public void setPageList(List<PageListItem> pageList) {
        if (null == pageList) {
            return;
        }
        Log.d(tag, "setPageList:");
        
        PageListItem pageItem = null;
        // Clearing first makes repeated calls replace the old selection instead of adding
        // duplicate pages.
        mSortedPageList.clear();
        
        for (int i = 0; i < pageList.size(); i ++) {
            pageItem = pageList.get(i);
            // Only pages that are neither imported nor audio items take part in binding.
            if (null == pageItem || pageItem.isImported() || pageItem.isAudioItem()) {
                continue;
            }
            // Old bindings are wiped here because bindAudioPage only ever adds AudioBinderInfo
            // entries to a page.
            pageItem.clearAudioBinderList();
            
            int j = 0;
            PageListItem tmpSortedPageItem = null;
            for (j = 0; j < mSortedPageList.size(); j ++) {
                tmpSortedPageItem = mSortedPageList.get(j);
                if (null == tmpSortedPageItem) {
                    continue;
                }
                // The loop stops only at a strictly later time, so a page with the same creation
                // time as one already placed goes after it. For example, pages created at 100 and
                // 100 keep their input order.
                if (tmpSortedPageItem.getCreateTime() > pageItem.getCreateTime()) {
                    break;
                }
            }
            
            // If no later page was found, j equals the list size and the page is appended at the
            // end.
            mSortedPageList.add(j, pageItem);
            
        }


    }

    /**
     * A null list keeps the earlier points and audio list. Otherwise the points are rebuilt, two
     * per recording in list order, and null entries add no points but still use up an index.
     */
    public void setAudioList(List<AudioItem> audioList) {
        if (null == audioList) {
            return;
        }
        Log.d(tag, "setAudioList:");
        
        mSortedTimeList.clear();
        mAudioList = audioList;
        for (int i = 0; i < audioList.size(); i ++) {
            AudioItem audioItem = audioList.get(i);
            if (null == audioItem) {
                continue;
            }

            // The begin point has start and end both at the creation time; the end point keeps
            // that start and ends at creation time plus duration. For example, a recording made at
            // 150 with duration 100 gives begin 150/150 and end 150/250.
            TimePoint t1 = new TimePoint(TimePoint.TIME_TYPE_BEGIN, i, audioItem.getCreateTime(),
                    audioItem.getCreateTime());
            mSortedTimeList.add(t1);
            
            TimePoint t2 = new TimePoint(TimePoint.TIME_TYPE_END, i, audioItem.getCreateTime(),
                    audioItem.getCreateTime() + audioItem.getDuration());
            mSortedTimeList.add(t2);
        }
        
        checkValidityOfTimeList();
    }
    
    private void checkValidityOfTimeList() {
    }

    /**
     * Pass one gives each page the time points that fall before the next page's creation,
     * splitting recordings that cross a page. Pass two turns each page's points into offsets
     * within the recording. Example: pages at 100 and 200, recording at 150 lasting 100. Page 0
     * gets the begin point and a page point ending at 200, so its slice is 0 to 50. Page 1 gets
     * the end point, so its slice runs from 200-150=50 to 250-150=100.
     */
    public void bindAudioPage() {
        Log.d(tag, "bindAudioPage begin!");

        List<ArrayList<TimePoint>> timeLists = new ArrayList<ArrayList<TimePoint>>();
        ArrayList<TimePoint> tmptimeList = null;
        //get TimePointList for Every PageItem
        int countOfPage = mSortedPageList.size();
        int countOfTimePoint = 0;
        // Scanning for a page resumes where the previous page stopped, so a point that has already
        // been taken is not given to a later page.
        int beginOfTimePoint = 0;
        for (int i = 0; i < countOfPage; i++) {
            tmptimeList = new ArrayList<TimePoint>();
            
            countOfTimePoint = mSortedTimeList.size();            
            for (int j = beginOfTimePoint; j < countOfTimePoint; ++j) {
                // Every page except the last is bounded by the next page's creation time.
                if ((i + 1) < countOfPage) {
                    if (mSortedTimeList.get(j).getEndTime() <= mSortedPageList.get(i).getCreateTime()) { 
                        // timepoint ends no later than page[i] is created: keep it for page[i]
                        tmptimeList.add(mSortedTimeList.get(j));
                        beginOfTimePoint = j + 1;
                        continue;
                    } else if (mSortedTimeList.get(j).getEndTime() > mSortedPageList.get(i).getCreateTime() 
                                && mSortedTimeList.get(j).getEndTime() < mSortedPageList.get(i + 1).getCreateTime()) {
                        //copy the timepoint to tmptimeList
                        //meet case: page < timepoint-endtime < page + 1
                        tmptimeList.add(mSortedTimeList.get(j));
                        beginOfTimePoint = j + 1;
                        continue;
                    } else if (mSortedTimeList.get(j).getEndTime() > mSortedPageList.get(i).getCreateTime()
                            && mSortedTimeList.get(j).getEndTime() > mSortedPageList.get(i + 1).getCreateTime()
                            // meet this case: page + 1 < timepoint-endtime
                            && mSortedTimeList.get(j).getType() != TimePoint.TIME_TYPE_BEGIN) {
                        /// split
                        TimePoint pagePoint = new TimePoint(TimePoint.TIME_TYPE_PAGE, mSortedTimeList.get(j)
                                .getIndex(), mSortedTimeList.get(j).getStartTime()
                                , mSortedPageList.get(i + 1).getCreateTime()
                                );
                        tmptimeList.add(pagePoint);
                        // beginOfTimePoint is not advanced here, so the same end point is looked
                        // at again for the next page, which receives the rest of the recording.
                        continue;
                    } else {
                        // Reached when a point ends exactly at the next page's creation time, or
                        // when a begin point lies beyond it. This ends the current page's scan and
                        // leaves the point for a later page.
                        break;
                    }
                } else { /// i == count - 1
                    // The last page has no upper bound, so it takes every remaining point.
                    for (int k = j; k < countOfTimePoint; k ++) {
                        tmptimeList.add(mSortedTimeList.get(k));
                    }
                    
                    beginOfTimePoint = countOfTimePoint + 1;
                    break;
                }
            }
            timeLists.add(tmptimeList);
        }
        
        //bind page and timepoint
        for (int i = 0; i < countOfPage; i ++) {
              // Pages that got no time points get no bindings.
              int countOfTimeList = timeLists.get(i).size();
            if (countOfTimeList > 0) {
                tmptimeList = timeLists.get(i);
                for (int j = 0; j < countOfTimeList; ++j) {
                    // Each point, or each begin/end pair, becomes one binding that carries the
                    // recording's ID looked up through the point's index.
                    AudioBinderInfo binderInfo = new AudioBinderInfo(
                            mAudioList.get(tmptimeList.get(j).getIndex()).getID());
                    // A begin point opens the slice. Its offset is the point's end minus its
                    // start, which is 0 for points built by setAudioList.
                    if (tmptimeList.get(j).getType() == TimePoint.TIME_TYPE_BEGIN) {
                        ///j + 1 must be the End timepoint
                        binderInfo.setBegin(tmptimeList.get(j).getEndTime() 
                                - tmptimeList.get(j).getStartTime());                        
                        
                        // A begin point with nothing after it on this page ends its slice at the
                        // next page's creation time, measured from the recording's start.
                        if (j + 1 >= countOfTimeList) {
                            if ((i + 1) >= countOfPage) {
                                Log.e(tag, "Page count error");
                            }
                            binderInfo.setEnd(mSortedPageList.get(i + 1).getCreateTime() 
                                    - tmptimeList.get(j).getStartTime());
                        } else {
                            // The partner point must belong to the same recording; its end time
                            // then closes the slice, and j is moved past it so it does not form a
                            // binding of its own.
                            if (tmptimeList.get(j + 1).getIndex() == tmptimeList.get(j).getIndex()) {
                                if (tmptimeList.get(j + 1).getType() == TimePoint.TIME_TYPE_END
                                        || tmptimeList.get(j + 1).getType() == TimePoint.TIME_TYPE_PAGE) {
                                    /// Only one END time point
                                } else {
                                    Log.e(tag, "time point type error");
                                }
                                binderInfo.setEnd(tmptimeList.get(j + 1).getEndTime() 
                                    - tmptimeList.get(j + 1).getStartTime());
                                j ++;
                            } else {
                                Log.e(tag, "time point count error");
                            }
                        }
                    } else {
                        // A page that starts with an end or page point holds the tail of a
                        // recording that began on an earlier page, so the slice starts at this
                        // page's creation time.
                        if (tmptimeList.get(j).getType() == TimePoint.TIME_TYPE_END
                                || tmptimeList.get(j).getType() == TimePoint.TIME_TYPE_PAGE) {
                            ///it's must be end time point
                        } else {
                            Log.e(tag, "timepoint type error");
                        }
                        binderInfo.setBegin(mSortedPageList.get(i).getCreateTime() 
                                - tmptimeList.get(j).getStartTime());
                        binderInfo.setEnd(tmptimeList.get(j).getEndTime() 
                                - tmptimeList.get(j).getStartTime());

                    }
                    // Bindings are added in the order of the page's time points.
                    mSortedPageList.get(i).addAudioBinderInfo(binderInfo);
                }
            }
        }
        
        Log.d(tag , "bindAudioPage end!");
    }
    
    
    /**
     * Clears all state and drops the shared instance, so the next getInstance starts fresh.
     */
    public void destroy() {
        mSortedPageList.clear();
        mSortedTimeList.clear();
        mAudioList = null;
        mInstance = null;
    }
}
