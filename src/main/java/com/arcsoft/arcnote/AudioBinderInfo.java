/*
 * Holds an audio ID with a begin point and an end point. A value of -1 in either point means it is
 * unset, which is what the one-argument constructor leaves.
 */
package com.arcsoft.arcnote;

public class AudioBinderInfo {
		
		public AudioBinderInfo(int audioID){
			mAudioID = audioID;
			mBeginPoint = -1;
			mEndPoint = -1;
		}
		
		/**
		 * Both points are stored as given, with no check that begin comes before end.
		 */
		public AudioBinderInfo(int audioID, long begin, long end){
			mAudioID = audioID;
			mBeginPoint = begin;
			mEndPoint = end;
		}
		
		public int getAudioID() {
			return mAudioID;
		}
		public void setAudioID(int audioID) {
			this.mAudioID = audioID;
		}
		public long getBegin() {
			return mBeginPoint;
		}
		public void setBegin(long begin) {
			this.mBeginPoint = begin;
		}
		public long getEnd() {
			return mEndPoint;
		}
		public void setEnd(long end) {
			this.mEndPoint = end;
		}
		
	
	private int mAudioID = 0;
	private long mBeginPoint = -1;
	private long mEndPoint = -1;



}
