/*
 * Custom picker view that draws adapter items as rows around a highlighted centre row and moves
 * that row as the finger drags. Vertical drag distance builds up in dragOffset, which shifts the
 * drawn rows. Each time it passes one row height it steps currentItem through setCurrentItem, so
 * listeners see every single step. The static provinces and cities tables are data for callers to
 * wrap in adapters; the view itself never reads them.
 */
package com.zallalin.yuliao.time;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件: 竖直拖动切换当前项, 可循环
 */
public class WheelView extends View {

	/** 省份 */
	public static final String[] provinces = { "北京", "天津", "上海", "重庆", "河北", "山西", "内蒙古", "辽宁", "吉林",
			"黑龙江", "江苏", "浙江", "安徽", "福建", "江西", "山东", "河南", "湖北", "湖南", "广东", "广西", "海南", "四川", "贵州",
			"云南", "西藏", "陕西", "甘肃", "青海", "宁夏", "新疆", "台湾", "香港", "澳门" };

	/** 城市, 与provinces一一对应 */
	public static final String[][] cities = {
			{ "北京" }, { "天津" }, { "上海" }, { "重庆" },
			{ "石家庄", "唐山", "秦皇岛", "邯郸", "邢台", "保定", "张家口", "承德", "沧州", "廊坊", "衡水" },
			{ "太原", "大同", "阳泉", "长治", "晋城", "朔州", "晋中", "运城", "忻州", "临汾", "吕梁" },
			{ "呼和浩特", "包头", "乌海", "赤峰", "通辽", "鄂尔多斯", "呼伦贝尔", "巴彦淖尔", "乌兰察布" },
			{ "沈阳", "大连", "鞍山", "抚顺", "本溪", "丹东", "锦州", "营口", "阜新", "辽阳", "盘锦", "铁岭", "朝阳", "葫芦岛" },
			{ "长春", "吉林", "四平", "辽源", "通化", "白山", "松原", "白城", "延边" },
			{ "哈尔滨", "齐齐哈尔", "鸡西", "鹤岗", "双鸭山", "大庆", "伊春", "佳木斯", "七台河", "牡丹江", "黑河", "绥化" },
			{ "南京", "无锡", "徐州", "常州", "苏州", "南通", "连云港", "淮安", "盐城", "扬州", "镇江", "泰州", "宿迁" },
			{ "杭州", "宁波", "温州", "嘉兴", "湖州", "绍兴", "金华", "衢州", "舟山", "台州", "丽水" },
			{ "合肥", "芜湖", "蚌埠", "淮南", "马鞍山", "淮北", "铜陵", "安庆", "黄山", "滁州", "阜阳", "宿州", "六安", "亳州", "池州", "宣城" },
			{ "福州", "厦门", "莆田", "三明", "泉州", "漳州", "南平", "龙岩", "宁德" },
			{ "南昌", "景德镇", "萍乡", "九江", "新余", "鹰潭", "赣州", "吉安", "宜春", "抚州", "上饶" },
			{ "济南", "青岛", "淄博", "枣庄", "东营", "烟台", "潍坊", "济宁", "泰安", "威海", "日照", "临沂", "德州", "聊城", "滨州", "菏泽" },
			{ "郑州", "开封", "洛阳", "平顶山", "安阳", "鹤壁", "新乡", "焦作", "濮阳", "许昌", "漯河", "三门峡", "南阳", "商丘", "信阳", "周口", "驻马店" },
			{ "武汉", "黄石", "十堰", "宜昌", "襄阳", "鄂州", "荆门", "孝感", "荆州", "黄冈", "咸宁", "随州", "恩施" },
			{ "长沙", "株洲", "湘潭", "衡阳", "邵阳", "岳阳", "常德", "张家界", "益阳", "郴州", "永州", "怀化", "娄底", "湘西" },
			{ "广州", "深圳", "珠海", "汕头", "佛山", "韶关", "湛江", "肇庆", "江门", "茂名", "惠州", "梅州", "汕尾", "河源", "阳江",
					"清远", "东莞", "中山", "潮州", "揭阳", "云浮" },
			{ "南宁", "柳州", "桂林", "梧州", "北海", "防城港", "钦州", "贵港", "玉林", "百色", "贺州", "河池", "来宾", "崇左" },
			{ "海口", "三亚", "三沙", "儋州" },
			{ "成都", "自贡", "攀枝花", "泸州", "德阳", "绵阳", "广元", "遂宁", "内江", "乐山", "南充", "眉山", "宜宾", "广安", "达州",
					"雅安", "巴中", "资阳" },
			{ "贵阳", "六盘水", "遵义", "安顺", "毕节", "铜仁" },
			{ "昆明", "曲靖", "玉溪", "保山", "昭通", "丽江", "普洱", "临沧", "大理", "红河" },
			{ "拉萨", "日喀则", "昌都", "林芝", "山南", "那曲" },
			{ "西安", "铜川", "宝鸡", "咸阳", "渭南", "延安", "汉中", "榆林", "安康", "商洛" },
			{ "兰州", "嘉峪关", "金昌", "白银", "天水", "武威", "张掖", "平凉", "酒泉", "庆阳", "定西", "陇南" },
			{ "西宁", "海东", "海西", "玉树" },
			{ "银川", "石嘴山", "吴忠", "固原", "中卫" },
			{ "乌鲁木齐", "克拉玛依", "吐鲁番", "哈密", "昌吉", "伊犁", "阿克苏", "喀什", "和田" },
			{ "台北", "高雄", "台中", "台南", "新北", "基隆", "新竹", "嘉义", "桃园" },
			{ "香港" }, { "澳门" } };

	private WheelAdapter2 adapter;
	private boolean cyclic;
	/**
	 * Appended to the text of the centre row only.
	 */
	private String label;
	private int currentItem;
	/**
	 * Drives the measured height; extra rows drawn beyond the view's bounds are clipped.
	 */
	private int visibleItems = 5;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	/**
	 * Text is centred horizontally on the drawn x, and the 16dp text size also fixes the row
	 * height.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	// 拖动的偏移量(像素), 超过一项的高度时切换当前项
	private float dragOffset;
	private float lastY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(16 * density);
	}

	public void setAdapter(WheelAdapter2 adapter) {
		this.adapter = adapter;
		dragOffset = 0;
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 设置当前项, 越界时循环的滚轮取模, 否则忽略; 变化时通知监听
	 */
	public void setCurrentItem(int index) {
		// With no adapter or no items the call is ignored. Example with 12 items, cyclic: -1
		// becomes (-1 % 12 + 12) % 12 = 11, and 12 becomes 0.
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			index = (index % count + count) % count;
		}
		// Listeners get the old and new index, and fire only on a real change.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, index);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	/**
	 * Twice the text size: with density 2 the text is 32px and a row is 64px.
	 */
	private float itemHeight() {
		return paint.getTextSize() * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize honours an exact or at-most height from the parent; unconstrained, 5 rows of
		// 64px ask for 320px.
		int height = resolveSize((int) (itemHeight() * visibleItems), heightMeasureSpec);
		int width = resolveSize((int) (80 * density), widthMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = adapter == null ? 0 : adapter.getItemsCount();
		float h = itemHeight();
		float centerY = getHeight() / 2f;
		float centerX = getWidth() / 2f;
		paint.setColor(0x22000000);
		canvas.drawRect(0, centerY - h / 2, getWidth(), centerY + h / 2, paint);
		// One extra row above and below the visible count (i from -3 to 3 for 5 rows) so rows
		// sliding in during a drag are already drawn.
		for (int i = -visibleItems / 2 - 1; i <= visibleItems / 2 + 1 && count > 0; i++) {
			int index = currentItem + i;
			if (cyclic) {
				// Without cyclic, out-of-range indices stay out of range and are skipped below.
				index = (index % count + count) % count;
			}
			String text = index >= 0 && index < count ? adapter.getItem(index) : null;
			if (text == null) {
				continue;
			}
			if (i == 0 && label != null) {
				text = text + label;
			}
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			// ascent is negative, so subtracting (ascent + descent) / 2 lowers the baseline to
			// centre the glyphs on the row's middle; dragOffset moves every row with the finger.
			float y = centerY + i * h + dragOffset - (paint.ascent() + paint.descent()) / 2;
			canvas.drawText(text, centerX, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			// Stops a scrolling parent from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			// Returning true on down is what makes the view receive the following move events.
			return true;
		case MotionEvent.ACTION_MOVE:
			dragOffset += event.getY() - lastY;
			lastY = event.getY();
			float h = itemHeight();
			// 向下拖动一项的高度, 当前项前移一位; 反之后移
			while (Math.abs(dragOffset) >= h) {
				int step = dragOffset > 0 ? -1 : 1;
				int before = currentItem;
				setCurrentItem(currentItem + step);
				dragOffset += step * h;
				// At a non-cyclic end setCurrentItem does nothing. Clearing the offset ends the
				// loop instead of repeating forever, and keeps rows from being dragged past the
				// end.
				if (before == currentItem) {
					dragOffset = 0;
				}
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On release the leftover partial offset is dropped, snapping the rows back onto the
			// current item.
			dragOffset = 0;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
