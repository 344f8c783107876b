/*
 * Immutable holder for list item styling: header and number colors, a size offset added to the
 * base text size, and an optional font asset name.
 */
package com.example.qnjisuanqi.views.theme;

/**
	 * 条目样式
	 */
	public class MapItemStyle {
		public final int headerColor;
		public final int numberColor;
		public final float textSizeSpDelta; // 在基础字号上加减
		public final String fontAsset; // 字体资源名; null 表示默认

		/**
		 * Leaves fontAsset null, meaning the default font.
		 */
		public MapItemStyle(int headerColor, int numberColor, float textSizeSpDelta) {
			this(headerColor, numberColor, textSizeSpDelta, null);
		}
		public MapItemStyle(int headerColor, int numberColor, float textSizeSpDelta, String fontAsset) {
			this.headerColor = headerColor;
			this.numberColor = numberColor;
			this.textSizeSpDelta = textSizeSpDelta;
			this.fontAsset = fontAsset;
		}
	}
