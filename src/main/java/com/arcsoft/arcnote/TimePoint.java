package com.arcsoft.arcnote;

/**
 * A point on the recording timeline: the begin or end of the audio at index, or an end cut at a
 * page's create time. Start is the audio's create time.
 */
public class TimePoint {
	public static final int TIME_TYPE_BEGIN = 0;
	public static final int TIME_TYPE_END = 1;
	public static final int TIME_TYPE_PAGE = 2;

	public TimePoint(int type, int index, long start, long end) {
		mType = type;
		mIndex = index;
		mStartTime = start;
		mEndTime = end;
	}

	public int getType() {
		return mType;
	}

	public int getIndex() {
		return mIndex;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public long getEndTime() {
		return mEndTime;
	}

	private int mType;
	private int mIndex;
	private long mStartTime;
	private long mEndTime;
}
