/*
 * Finds the frame in a timestamp list that lies within 40 of a requested time, using a binary
 * search and then a check of the two neighbouring frames.
 */
package com.zalsaza.gpuimagefilter.utils;

import java.util.List;

public class FrameIndex {

	public static class SearchResult
	{
		public boolean found = false;
		public  int index = -1;   //要查找的数据在当前序列的位置
	}
	
	/**
	 * Must be sorted by ascending timestamp, in the same unit as timeMs, and set before any
	 * search, since it is read without a null check.
	 */
	public List<FrameInfo> frameTimes;


    public SearchResult findFrameIndex(long timeMs)
	{
		SearchResult result = new SearchResult();
		int lowerIndex = 0;
	    int upperIndex = frameTimes.size();
	    
	    // Upper-bound search: it ends with lowerIndex at the first frame whose timestamp exceeds
	    // timeMs, so lowerIndex-1 is the last frame at or before it.
	    while (lowerIndex < upperIndex)
	    {
	      int middleIndex = (lowerIndex + upperIndex) / 2;  
	      if (timeMs < frameTimes.get(middleIndex).timestamp)
	      {
	    	  upperIndex = middleIndex;  
	      }
	      else
	      {
	    	  lowerIndex = 1 + middleIndex;  
	      }
	    }

	    // A match must be strictly closer than 40. With timestamps 0 and 40 and timeMs 120,
	    // lowerIndex ends at 2, both checks fail, and the result is found false with index 2.
	    int countInterval = 40;
	    result.index = lowerIndex;
	    // The earlier frame, which covers timeMs, is checked first. With timestamps 0, 40, 80 and
	    // timeMs 50, the result is index 1 (difference 10), not index 2 (difference 30).
	    if(result.index > 0 && Math.abs(frameTimes.get(result.index-1).timestamp - timeMs) < countInterval){
	    	result.found = true;
	    	result.index--;
	    }
	    else if (result.index < frameTimes.size() && (Math.abs(frameTimes.get(result.index).timestamp - timeMs) < countInterval))
	    {
	    	result.found = true;
	    }
	    return result;
	}

}
