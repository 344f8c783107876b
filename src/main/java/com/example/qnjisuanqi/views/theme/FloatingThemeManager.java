/*
 * Holds process-wide dark-theme settings in static volatile fields and applies them to the
 * floating window's views. applyListAreaTheme reads views through BindingFacade and does nothing
 * in light theme. In dark theme it sizes the number list area and its RecyclerView to one computed
 * height, then paints split, overlay-colored and rounded backgrounds and styles the reset button.
 * Every overlay shade comes from getCurrentOverlayAlpha, which forces full opacity in pure black
 * mode and otherwise uses the value stored by setDarkOverlayAlpha. numberColor and
 * getListItemStyle supply per-item colors to list adapters.
 */
package com.example.qnjisuanqi.views.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.R;
import com.example.qnjisuanqi.SessionManager;
import com.example.qnjisuanqi.views.binding.BindingFacade;

/**
 * Centralized configuration and helpers for the floating window theme.
 */
public final class FloatingThemeManager {

	// Global alpha 0-255 for dark theme overlay
	private static volatile int sDarkOverlayAlpha = Math.round(0.7f * 255f);
	// 深色主题下历史标签背景色
	private static volatile int sDarkHistoryLabelBgColor = Color.parseColor("#444444");
	/**
	 * Read through its getter and replaced through its setter; volatile makes a setter's write
	 * visible to other threads.
	 */
	private static volatile int sDarkHistoryCountBgColor = Color.parseColor("#FEE593");
	/**
	 * The setter accepts only positive sizes, so this stays above zero.
	 */
	private static volatile float sHistoryLabelTextSizeDp = 9f; // dp

	private FloatingThemeManager() {}

	/**
	 * Returns null in light theme so callers keep their own styling. In dark theme it gives black
	 * header and number colors, a +2 size delta, and LIST_FONT_ASSET, which is null, so the
	 * default font is kept.
	 */
	public static MapItemStyle getListItemStyle() {
		boolean dark = SessionManager.isDarkThemeEnabled();
		if (!dark) return null; // 非深色主题保持默认
		return new MapItemStyle(Color.BLACK, Color.BLACK, 2f, LIST_FONT_ASSET);
	}

	/**
	 * 计算数字列表条目颜色（根据选中状态与 count）：
	 *    - 计数=0：选中为白色、未选中为 defaultBlue，透明度 50%(0x80)
	 *    - 计数>=4：选中=#b75f6d，未选中=color_febf20（读取失败时 defaultBlue）
	 *    - 计数1-3：选中=白色(#FFFFFF)，未选中=defaultBlue
	 *    - 其他：选中=chooseBlue，未选中=defaultBlue
	 */
	public static int numberColor(Context ctx, int count, boolean selected, int defaultBlue, int chooseBlue) {
		 // Does not check the theme switch, so callers choose when to use it. At count 0 the RGB
		 // bits are kept and the alpha is forced to 0x80; for example, 0xFF2196F3 becomes
		 // 0x802196F3.
		 if (count == 0) {
		 	int base = selected ? 0xFFFFFFFF : defaultBlue; // 选中时亮色，否则默认蓝色
		 	return (base & 0x00FFFFFF) | 0x80000000; // alpha 50%
		 }
		 // Counts of four and above win over the selection rules below.
		 if (count >= HIGHLIGHT_MIN) {
		 	if (selected) return 0xFFb75f6d;
		 	try {
		 		// Any failure while reading the resource falls back to defaultBlue.
		 		return ctx.getResources().getColor(R.color.color_febf20);
		 	} catch (Throwable t) {
		 		return defaultBlue;
		 	}
		 }
		 // Applies only to counts 1 to 3 when selected. Negative counts skip this line and take
		 // chooseBlue or defaultBlue on the next line.
		 if (selected && count > 0 && count <= DARK_WHITE_MAX) return 0xFFFFFFFF;
		 return selected ? chooseBlue : defaultBlue;
	}

	// ===== ItemAdapter related configuration =====
	public static final int ZERO_ALPHA = 0x80; // 50%
	/**
	 * Same value as the literal numberColor returns for selected counts of four and above; that
	 * method does not read this constant.
	 */
	public static final int DARK_HIGHLIGHT = 0xFFb75f6d; // count >=4
	public static final int DARK_WHITE_MAX = 3; // count 1-3 dark selected => white
	public static final int HIGHLIGHT_MIN = 4; // 计数阈值(>=4 使用 DARK_HIGHLIGHT)

	// Apply dark theme structural styling to list area & controls
	public static void applyListAreaTheme(BindingFacade bf) {
		// A null facade makes the call a no-op.
		if (bf == null) return;
		boolean dark = SessionManager.isDarkThemeEnabled();
		View llNumList = bf.getLlNumList();
		bf.getShowlogList();
		bf.getLogmodels();
		View popWindow = bf.getPopWindow();
		View showsetBg = bf.getShowset();
		View settingBg = bf.getSetting();
		View nostartLayout = bf.getNostart();
		if (!dark) return; // light theme 保持默认
		// 使用 resources dimension 精确计算内容高度
		if (llNumList != null) {
			// Two item heights plus three 1dp dividers. For example, with dp_26 at 52px and
			// density 2, the result is 52*2 + 2*3 = 110px.
			int contentHeight = getNumListAreaHeightPx(llNumList.getContext());
			try {
				ViewGroup.LayoutParams lp = llNumList.getLayoutParams();
				// Layout params are reassigned only when the height differs, so repeated theme
				// passes do not request layout again.
				if (lp != null && lp.height != contentHeight) {
					lp.height = contentHeight;
					llNumList.setLayoutParams(lp);
				}
			} catch (Throwable ignored) {}
			// 同步内部 RecyclerView 高度
			try {
				// The inner list gets the same height as its container, so the two stay aligned.
				RecyclerView inner = bf.getNumList();
				if (inner != null) {
					ViewGroup.LayoutParams ilp = inner.getLayoutParams();
					if (ilp != null && ilp.height != contentHeight) {
						ilp.height = contentHeight;
						inner.setLayoutParams(ilp);
					}
				}
			} catch (Throwable ignored) {}
			// 背景上下两半：上白，下半透明黑色
			int half = argb(getCurrentOverlayAlpha(), 0,0,0);
			// The bitmap is as tall as the area, so the color split lands at its vertical middle.
			llNumList.setBackground(buildSplitHalfDrawable(contentHeight, Color.WHITE, half));
			View lineView = bf.getLine();
			if (lineView != null) {
				lineView.setBackgroundColor(Color.BLACK);
			}
		}
		// popWindow 应用深色半透明背景
		try {
			// Computed once and shared by every background set in this block.
			int overlayColor = getCurrentOverlayColor();
			if (popWindow != null) {
				try {
					// An existing background keeps its shape, and only its alpha changes; a view
					// without one gets a flat overlay fill.
					Drawable d = popWindow.getBackground();
					if (d != null) {
						d.setAlpha(getCurrentOverlayAlpha());
						popWindow.setBackground(d);
					} else {
						popWindow.setBackgroundColor(overlayColor);
					}
				} catch (Throwable ignored) {}
			}
			// showset 使用圆角深色背景
			if (showsetBg != null) showsetBg.setBackground(buildRoundedRectDrawable(showsetBg.getContext(), overlayColor));
			// setting 的父布局使用左侧圆角深色背景
			if (settingBg != null) {
				try {
					// The background goes on the setting view's parent, and only when that parent
					// is a View.
					ViewParent vp = settingBg.getParent();
					if (vp instanceof View) {
						((View) vp).setBackground(buildLeftRoundedRectDrawable(((View) vp).getContext(), overlayColor));
					}
				} catch (Throwable ignored) {}
			}
			if (nostartLayout != null) {
				try {
					Drawable d = nostartLayout.getBackground();
					if (d != null) {
						d.setAlpha(getCurrentOverlayAlpha());
						nostartLayout.setBackground(d);
					} else {
						nostartLayout.setBackgroundColor(overlayColor);
					}
				} catch (Throwable ignored) {}
			}
			// ai_message 应用深色半透明背景
			View ai = bf.getAiMessage();
			// Without an existing background, a rounded overlay rectangle is used instead.
			if (ai != null) {
				Drawable d = ai.getBackground();
				if (d != null) { d.setAlpha(getCurrentOverlayAlpha()); ai.setBackground(d); }
				else ai.setBackground(buildRoundedRectDrawable(ai.getContext(), getCurrentOverlayColor()));
			}
		} catch (Throwable ignored) {}
		// manual_reset_btn 在深色主题下使用统一的 #FEE593 圆形内边 1dp 黑色描边，文字黑色
		try {
			View btn = bf.getManualResetBtn();
			TextView btnText = bf.getManualResetBtnText();
			if (btn != null) {
				// The stroke is at least 1px; for example, density 2.75 gives round(2.75) = 3px.
				int stroke = Math.max(1, Math.round(1f * btn.getResources().getDisplayMetrics().density)); // 1dp
				GradientDrawable gd = new GradientDrawable();
				gd.setShape(GradientDrawable.OVAL);
				gd.setColor(Color.parseColor("#FEE593"));
				gd.setStroke(stroke, Color.BLACK); // 内边框
				btn.setBackground(gd);
			}
			if (btnText != null) btnText.setTextColor(Color.BLACK);
		} catch (Throwable ignored) {}
	}

	// 仅读取深色主题开关，不修改根布局
	public static void applyRootTheme(NewFloatingWindowService service) {
		if (service == null) return;
		try {
			SessionManager.isDarkThemeEnabled();
		} catch (Throwable ignored) {}
	}

	// ===== helpers =====
	private static Drawable buildSplitHalfDrawable(int height, int topColor, int bottomColor) {
		// 生成宽10像素、高度=目标高度的图片并左右拉伸，避免 xml 硬编码比例
		int h = Math.max(1, height);
		// Ten pixels wide because BitmapDrawable stretches it across the view's width. h is
		// clamped to at least 1 because a zero-height bitmap cannot be created.
		Bitmap bmp = Bitmap.createBitmap(10, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		Paint p = new Paint();
		// Uses height rather than h. An odd height such as 111 gives 55 white rows and 56 bottom
		// rows. A height of 0 draws nothing, leaving one transparent pixel row.
		int halfH = height / 2;
		p.setColor(topColor);
		c.drawRect(0, 0, 10, halfH, p);
		p.setColor(bottomColor);
		c.drawRect(0, halfH, 10, height, p);
		return new BitmapDrawable(bmp);
	}

	// =================== 深色主题个性化参数 API ===================
	/**
	 * 设置深色主题(主体)页面的统一背景遮罩透明度(0.0 完全透明 ~ 1.0 完全不透明)。
	 * @param alpha 0~1
	 */
	public static void setDarkOverlayAlpha(float alpha) {
		// Clamps the value to 0..1, then scales it; 0.7 gives round(178.5) = 179. NaN fails both
		// comparisons, and Math.round(NaN) stores 0.
		if (alpha < 0f) alpha = 0f; if (alpha > 1f) alpha = 1f;
		sDarkOverlayAlpha = Math.round(alpha * 255f);
	}
	/**
	 * Returns the configured alpha, which pure black mode overrides in getCurrentOverlayAlpha.
	 */
	public static int getDarkOverlayAlpha(){ return sDarkOverlayAlpha; }
	/**
	 * 当前是否处于“纯黑主题”：themeModeSafe() == 3
	 */
	private static boolean isPureBlackThemeEnabled(){
		// Any failure reading the mode counts as not pure black.
		try { return SessionManager.themeModeSafe() == 3; } catch (Throwable ignored) { return false; }
	}

	/**
	 * 计算当前应实际使用的覆盖层透明度：
	 * - 纯黑模式：固定返回 255（不透明）
	 * - 其他深色模式：返回配置的 {@link #getDarkOverlayAlpha()}
	 */
	public static int getCurrentOverlayAlpha(){
		// Mode 3 always gives 255, whatever setDarkOverlayAlpha stored.
		return isPureBlackThemeEnabled() ? 255 : getDarkOverlayAlpha();
	}

	/**
	 * 当前覆盖层颜色（黑色，带动态 alpha）
	 */
	public static int getCurrentOverlayColor(){
		// Alpha sits in the top byte with RGB zero; for example, 179 gives 0xB3000000.
		return argb(getCurrentOverlayAlpha(),0,0,0);
	}
	/**
	 * 设置深色主题下历史标签背景色。
	 */
	public static void setDarkHistoryLabelBgColor(int color){ sDarkHistoryLabelBgColor = color; }
	public static int getDarkHistoryLabelBgColor(){ return sDarkHistoryLabelBgColor; }
	/**
	 * Same value as getCurrentOverlayColor, so it also follows pure black mode.
	 */
	public static int getDarkOverlayColor(){ return getCurrentOverlayColor(); }
	/**
	 * 设置深色主题下历史计数背景色。
	 */
	public static void setDarkHistoryCountBgColor(int color){ sDarkHistoryCountBgColor = color; }
	public static int getDarkHistoryCountBgColor(){ return sDarkHistoryCountBgColor; }
	/** 设置历史标签字号 (dp)，仅接受正值 */
	public static void setHistoryLabelTextSizeDp(float sizeDp){ if(sizeDp>0) sHistoryLabelTextSizeDp = sizeDp; }
	public static float getHistoryLabelTextSizeDp(){ return sHistoryLabelTextSizeDp; }

	/**
	 * 计算单个数字列表条目高度（px）。优先读取资源 dp_26，失败退化 26*density。
	 */
	public static int getNumListItemHeightPx(Context ctx){
		// A null context yields 0.
		if(ctx==null) return 0;
		// If the dimension lookup throws, the height falls back to 26 scaled by density.
		try { return ctx.getResources().getDimensionPixelSize(R.dimen.dp_26); } catch (Throwable ignored) {}
		float density = ctx.getResources().getDisplayMetrics().density;
		return Math.round(26f * density);
	}

	/**
	 * 计算分隔条高度 dp_54 px，失败退化 54*density。
	 */
	public static int getNumListDividerVHeightPx(Context ctx){
		// getNumListAreaHeightPx does not use this; it uses 1dp dividers instead.
		if(ctx==null) return 0;
		try { return ctx.getResources().getDimensionPixelSize(R.dimen.dp_54); } catch (Throwable ignored) {}
		float density = ctx.getResources().getDisplayMetrics().density;
		return Math.round(54f * density);
	}
	public static int getNumListAreaHeightPx(Context ctx){
		if(ctx==null) return 0;
		float density = ctx.getResources().getDisplayMetrics().density;
		int itemH = getNumListItemHeightPx(ctx);
		int dividerH = Math.max(1, Math.round(1f * density));
		return itemH * 2 + dividerH + dividerH + dividerH;
	}
 
  /**
   * All four corners use the 5dp radius, with a density-based fallback like the one below.
   */
  private static Drawable buildRoundedRectDrawable(Context ctx, int color) {
    int radiusPx;
    try {
      radiusPx = ctx.getResources().getDimensionPixelSize(R.dimen.dp_5);
    } catch (Throwable t) {
      float density = ctx.getResources().getDisplayMetrics().density;
      radiusPx = Math.round(5f * density);
    }
    GradientDrawable d = new GradientDrawable();
    d.setShape(GradientDrawable.RECTANGLE);
    d.setColor(color);
    d.setCornerRadius(radiusPx);
    return d;
  }

  /**
   * 仅左侧 radius=5dp 的矩形背景（左上、左下圆角，右侧直角）
   */
  private static Drawable buildLeftRoundedRectDrawable(Context ctx, int color) {
    int radiusPx;
    try {
      radiusPx = ctx.getResources().getDimensionPixelSize(R.dimen.dp_5);
    } catch (Throwable t) {
      float density = ctx.getResources().getDisplayMetrics().density;
      radiusPx = Math.round(5f * density);
    }
    GradientDrawable d = new GradientDrawable();
    d.setShape(GradientDrawable.RECTANGLE);
    d.setColor(color);
    float r = radiusPx;
    // topLeft, topRight, bottomRight, bottomLeft
    float[] radii = new float[]{ r, r, 0f, 0f, 0f, 0f, r, r };
    d.setCornerRadii(radii);
    return d;
  }

		/**
		 * Null, so getListItemStyle leaves the default font in place.
		 */
		private static final String LIST_FONT_ASSET = null;
		private static final String GLOBAL_FONT_ASSET = null;
		/**
		 * Each component is masked to 8 bits, so out-of-range input wraps; for example, an alpha
		 * of 256 becomes 0.
		 */
		private static int argb(int a, int r, int g, int b){ return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF); }
	}
