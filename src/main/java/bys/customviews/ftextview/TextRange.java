/*
 * Plain holder of a type string with start and end positions.
 */
package bys.customviews.ftextview;

public class TextRange
{
		TextRange(String mType, int mStart, int mEnd)
		{
			this.type = mType;
			start = mStart;
			end = mEnd;
		}

		public String type;
	 
		public int start;
		public int end;
}
