/*
 * Holds one score plus tagged attributes, filled from strings by parse and written as a tagged
 * string by diff. Each attribute string is a one-letter tag from the TAG_ constants followed by a
 * number, and diff writes the same tags. Fields start at -1, so a fresh record is the baseline
 * when diff gets null.
 */
package unnamed;

import java.io.Serializable;

/**
 * 得分记录类
 */
public class ScoreRecord implements Serializable, Cloneable{
	
	/**
	 * 得分
	 */
	public double score = -1;
	
	/**
	 * 计数
	 */
	public int count = -1;
	
	/**
	 * 时间戳
	 */
	public long timestamp = -1;
	
	/**
	 * 完成度
	 */
	public double ratio = -1;
	
	/**
	 * 难度（等级）
	 */
	public int level = -1;
	
	/**
	 * 时长
	 */
	public long duration = - 1;
	
	/**
	 * 总权重
	 */
	public double weight = -1;

	/**
	 * 计数标记
	 */
	public static final char TAG_COUNT = 'A';
	
	/**
	 * 时间戳标记
	 */
	public static final char TAG_TIMESTAMP = 'B';
	
	/**
	 * 完成度标记
	 */
	public static final char TAG_RATIO = 'C';
	
	/**
	 * 难度（级别）标记
	 */
	public static final char TAG_LEVEL = 'D';
    
	/**
	 * 时长标记
	 */
	public static final char TAG_DURATION = 'E';
	
	/**
	 * 总权重标记
	 */
	public static final char TAG_WEIGHT = 'F';
    
	/**
	 * 是否已解析
	 */
	public boolean parsed = false;
	
	/**
	 * 构造器
	 */
	public ScoreRecord() {
	}

	/**
	 * 重置所有属性值为初始值
	 */
	public void reset() {
		// Only score goes back to -1; the others become 0 instead of their -1 start, so diffing a
		// reset record against null reports all of them.
		score = -1;
		count = 0;
		timestamp = 0;
		ratio = 0;
		level = 0;
		duration = 0;
		weight = 0;
	}
	
	/**
	 * 解析所有数据
	 * @param recs 所有数据
	 * @throws Exception 
	 */
	public void parse(String[] recs) throws Exception {
		
		if (recs == null) {
			return;
		}
		
		for (int i=0; i<recs.length; i++) {
			
			// A tag plus at least one more character is needed; null, empty or one-character
			// strings are skipped, and unmatched tags are ignored.
			if (recs[i] == null || recs[i].length() <= 1) {
				continue;
			}
			
			switch(recs[i].charAt(0)) {
			
			case TAG_COUNT:
				// Count and level are stored whatever their sign, the long cast down to int.
				this.count = (int)NumberCodec.parseLong(recs[i].substring(1));
				break;			
				
			case TAG_LEVEL:		
				this.level = (int)NumberCodec.parseLong(recs[i].substring(1));
				break;
				
			case TAG_DURATION:
				long duration = NumberCodec.parseLong(recs[i].substring(1));
				// Duration, weight, timestamp and ratio are kept only when positive, so "E0"
				// leaves the earlier duration in place.
				if (duration > 0) {
					this.duration = duration;
				}
				break;
				
			case TAG_WEIGHT:
				double weight = NumberCodec.parseDouble(recs[i].substring(1));
				if (weight > 0) {
					this.weight = weight;
				}
				break;
				
			case TAG_TIMESTAMP:
				long ts = NumberCodec.parseLong(recs[i].substring(1));
				if (ts > 0) {
					this.timestamp = ts;
				}
				break;
				
			case TAG_RATIO:
				double ratio = NumberCodec.parseDouble(recs[i].substring(1));
				if (ratio > 0) {
					this.ratio = ratio;
				}
				break;
			}
		}
		
		// Reached only if no entry threw, so a failure midway leaves earlier fields set but parsed
		// false.
		this.parsed = true;
	}

	/**
	 * 获取 对比cmp记录与当前记录的差异
	 * @param cmp 对比的记录
	 * @param defAll 未使用
	 * @return 差异字符串，无差异时返回null
	 */
	public String diff(ScoreRecord cmp, boolean defAll) {
		boolean bDiff = false;
		TextBuffer sb = new TextBuffer();

		if (cmp == null) {
			cmp = new ScoreRecord();
		}

		// Score is always written first but never compared, so a record differing only in score
		// still yields null.
		sb.append(NumberCodec.format(score));
		sb.append("\u0018");		
		
		// Each differing field adds a separator, its tag and its value; count 3 against 5, all
		// else equal, gives score, separator, then separator, 'A' and formatted 3.0.
		if (count != cmp.count) {
			sb.append("\u0019");
			bDiff = true;
			sb.append(TAG_COUNT);
			sb.append(NumberCodec.format((double) count));
		}
		
		if (timestamp != cmp.timestamp) {
			sb.append("\u0019");
			bDiff = true;
			sb.append(TAG_TIMESTAMP);
			sb.append(NumberCodec.format((double) timestamp));
		}
		
		if (ratio != cmp.ratio) {
			sb.append("\u0019");
			bDiff = true;
			sb.append(TAG_RATIO);
			sb.append(NumberCodec.format(ratio));
		}
		
		if (level != cmp.level) {
			sb.append("\u0019");
			bDiff = true;
			sb.append(TAG_LEVEL);
			sb.append(NumberCodec.format((double) level));
		}
		
		if (duration != cmp.duration) {
			sb.append("\u0019");
			bDiff = true;
			sb.append(TAG_DURATION);
			sb.append(NumberCodec.format((double) duration));
		}
		
		if (weight != cmp.weight) {
			sb.append("\u0019");
			bDiff = true;
			sb.append(TAG_WEIGHT);
			sb.append(NumberCodec.format(weight));
		}
		
		if (bDiff) {
			return sb.toString();
		} else {
			return null;
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The shallow copy is independent since every instance field is a primitive.
		return super.clone();
	}

	@Override
	public String toString() {
		return score + "," + count + "," + timestamp + "," + ratio + "," + level + "," + duration + "," + weight;
	}
	
	
}
