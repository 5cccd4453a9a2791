/*
 * Pairs drawable resources with bracketed text codes and renders those codes as inline images.
 * EMOJI_RES_IDS and EMOJI_CODES are matched by index into a static EmojiItem list built when the
 * class loads. Both rendering methods find bracketed tokens with a regex, compare each token
 * exactly against the list's codes, and cover each match with an EmojiSpan sized 20 dp. Tokens
 * with no matching code stay as plain text.
 */
package com.zallalin.yuliao.view.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.zallalin.yuliao.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiHelper {

	/**
	 * Entry i pairs with EMOJI_CODES[i]; buildEmojiList loops over this array's length, so the
	 * codes array must be at least as long and in the same order.
	 */
	public static final int[] EMOJI_RES_IDS = new int[] { R.drawable.a_weixiao, // 微笑
			R.drawable.a_shangxin, // 伤心
			R.drawable.a_meinv, // 美女
			R.drawable.a_fadai, // 发呆
			R.drawable.a_mojing, // 墨镜
			R.drawable.a_liulei, // 流泪
			R.drawable.a_xiu, // 羞
			R.drawable.a_ya, // 哑
			R.drawable.a_shui, // 睡
			R.drawable.a_daku, // 大哭
			R.drawable.a_jiong, // 囧
			R.drawable.a_nu, // 怒
			R.drawable.a_tiaopi, // 调皮
			R.drawable.a_ciya, // 呲牙
			R.drawable.a_jingya, // 惊讶
			R.drawable.a_nanguo, // 难过
			R.drawable.a_ku, // 酷
			R.drawable.a_lenghan, // 冷汗
			R.drawable.a_zhuakuang, // 抓狂
			R.drawable.a_tu, // 吐
			R.drawable.a_xiao, // 笑
			R.drawable.a_kuaile, // 快乐
			R.drawable.a_qi, // 奇
			R.drawable.a_ao, // 傲
			R.drawable.a_e, // 饿
			R.drawable.a_kun, // 困
			R.drawable.a_jingkong, // 惊恐
			R.drawable.a_liuhan, // 流汗
			R.drawable.a_gaoxin, // 高兴
			R.drawable.a_xian, // 闲
			R.drawable.a_nuli, // 努力
			R.drawable.a_ma, // 骂
			R.drawable.a_yiwen, // 疑问
			R.drawable.a_mimi, // 秘密
			R.drawable.a_luan, // 乱
			R.drawable.a_feng, // 疯
			R.drawable.a_ai, // 哀
			R.drawable.a_gui, // 鬼
			R.drawable.a_daji, // 打击
			R.drawable.a_bye, // bye
			R.drawable.a_han, // 汗
			R.drawable.a_kou, // 抠
			R.drawable.a_guzhang, // 鼓掌
			R.drawable.a_zaogao, // 糟糕
			R.drawable.a_egao, // 恶搞
			R.drawable.a_zuohengheng, // 左哼哼
			R.drawable.a_youhengheng, // 右哼哼
			R.drawable.a_lei, // 累
			R.drawable.a_bishi, // 鄙视
			R.drawable.a_weiqu, // 委屈
			R.drawable.a_kuaiku, // 快哭
			R.drawable.a_huai, // 坏
			R.drawable.a_qin, // 亲
			R.drawable.a_xia, // 吓
			R.drawable.a_kelian, // 可怜
			R.drawable.a_dao, // 刀
			R.drawable.a_shuiguo, // 水果
			R.drawable.a_jiu, // 酒
			R.drawable.a_lanqiu, // 篮球
			R.drawable.a_pingpang, // 乒乓
			R.drawable.a_kafei, // 咖啡
			R.drawable.a_meishi, // 美食
			R.drawable.a_dongwu, // 动物
			R.drawable.a_xianhua, // 鲜花
			R.drawable.a_kulou, // 骷髅
			R.drawable.a_chun, // 唇
			R.drawable.a_aixin, // 爱心
			R.drawable.a_fenshou, // 分手
			R.drawable.a_shengri,// 生日
			R.drawable.a_dian // 电
	};

	/**
	 * These strings are both what gets inserted into the input field and what rendering matches,
	 * character for character.
	 */
	public static final String EMOJI_CODES[] = new String[] {

	"[微笑]", "[伤心]", "[美女]", "[发呆]", "[墨镜]", "[流泪]", "[羞]", "[哑]", "[睡]", "[哭]", "[囧]", "[怒]", "[调皮]",
			"[呲牙]", "[惊讶]", "[难过]", "[酷]", "[冷汗]", "[抓狂]", "[吐]", "[笑]", "[快乐]", "[奇]", "[傲]", "[饿]", "[困]",
			"[惊恐]", "[流汗]", "[高兴]", "[闲]", "[努力]", "[骂]", "[疑问]", "[秘密]", "[乱]", "[疯]", "[哀]", "[鬼]", "[打击]",
			"[bye]", "[汗]", "[抠]", "[鼓掌]", "[糟糕]", "[恶搞]", "[左哼哼]", "[右哼哼]", "[累]", "[鄙视]", "[委屈]", "[快哭]",
			"[坏]", "[亲]", "[吓]", "[可怜]", "[刀]", "[水果]", "[酒]", "[篮球]", "[乒乓]", "[咖啡]", "[美食]", "[动物]",
			"[鲜花]", "[骷髅]", "[唇]", "[爱]", "[分手]", "[生日]", "[电]"

	};

	/**
	 * Built at class initialisation; the two rendering methods read this field directly rather
	 * than through getEmojiList.
	 */
	private static ArrayList<EmojiItem> emojiList = buildEmojiList();

	/**
	 * Returns the shared list itself, so a caller that changes it also changes what rendering
	 * matches.
	 */
	public static ArrayList<EmojiItem> getEmojiList() {
		if (emojiList == null) {
			emojiList = buildEmojiList();
		}
		return emojiList;
	}

	private static ArrayList<EmojiItem> buildEmojiList() {
		ArrayList<EmojiItem> list = new ArrayList<EmojiItem>();
		for (int i = 0; i < EMOJI_RES_IDS.length; i++) {
			EmojiItem item = new EmojiItem();
			item.setResId(EMOJI_RES_IDS[i]);
			item.setCode(EMOJI_CODES[i]);
			list.add(item);
		}
		return list;
	}

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel: 20 dp at density 3.0 gives 60.5,
	 * which becomes 60, and at density 1.5 gives 30.5, which becomes 30.
	 */
	public static int dpToPx(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Null or empty text gives an empty builder. Any exception during matching is swallowed, and
	 * the builder is returned with whatever spans were already set.
	 */
	public static SpannableStringBuilder toEmojiSpannable(String text, Context context) {
		SpannableStringBuilder spanText;
		if (TextUtils.isEmpty(text)) {
			spanText = new SpannableStringBuilder();
		} else {
			spanText = new SpannableStringBuilder(text);
			try {
				// The lazy \S+? stops at the first "]", so "[a][b]" yields two tokens. Brackets
				// around whitespace, as in "[a b]", never match.
				String regex = "\\[(\\S+?)\\]";
				Pattern pCheckImg = Pattern.compile(regex);
				Matcher m = pCheckImg.matcher(text);
				int tempResId;
				String matchedText;
				int sizePx = dpToPx(context, 20);
				while (m.find()) {
					Iterator<EmojiItem> itor = emojiList.iterator();
					matchedText = m.group();
					while (itor.hasNext()) {
						EmojiItem item = itor.next();
						if (matchedText.equals(item.getCode())) {
							tempResId = item.getResId();
							Drawable drawable = context.getResources().getDrawable(tempResId);
							drawable.setBounds(0, 0, sizePx, sizePx);
							ImageSpan span = new EmojiSpan(drawable,0);
							// The span covers the whole code, so its characters are drawn as one
							// image. Exclusive bounds keep text typed at either edge outside the
							// span.
							spanText.setSpan(span, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							break;
						}
					}
				}
			} catch (Exception e) {
			}

		}
		return spanText;
	}

	/**
	 * Matches codes the same way as toEmojiSpannable, but sets the result on the view. A null text
	 * makes the builder constructor throw, which is swallowed, and the view keeps its previous
	 * text.
	 */
	public static void setEmojiText(TextView view, String text, Context context) {
		try {
			SpannableStringBuilder spanText = new SpannableStringBuilder(text);
			String regex = "\\[(\\S+?)\\]";
			Pattern pCheckImg = Pattern.compile(regex);
			Matcher m = pCheckImg.matcher(text);
			int tempResId;
			String matchedText;
			int sizePx = dpToPx(context, 20);
			while (m.find()) {
				Iterator<EmojiItem> itor = emojiList.iterator();
				matchedText = m.group();
				while (itor.hasNext()) {
					EmojiItem item = itor.next();
					if (matchedText.equals(item.getCode())) {
						tempResId = item.getResId();
						Drawable drawable = context.getResources().getDrawable(tempResId);
						drawable.setBounds(0, 0, sizePx, sizePx);
						ImageSpan span = new EmojiSpan(drawable,0);
						spanText.setSpan(span, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
					}
				}
			}
			view.setText(spanText);
		} catch (Exception e) {
		}
	}

}
