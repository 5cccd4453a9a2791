/*
 * Returns one of the fixed greeting lines, chosen at random.
 */
package com.zallalin.yuliao.config;

import java.util.Random;

public class GreetingPicker {

	public final static String[] greetings = new String[] {
			"听说送礼物能加深感情哦，哥哥，我想和你加深下感情!",
			"好想好想认识你哦，送个礼物和我聊聊天啊！",
			"哥哥，我的私照好看么，送个礼物鼓励下嘛",
			"帅哥，如果能收到你的礼物，说明你对我也有兴趣哦",
			"我能想到最浪漫的事,就是能收到你的玫瑰花" };

	public static String pickGreeting() {
		Random rand = new Random();
		// The bound 5 must match greetings.length, or added lines are never picked.
		int index = rand.nextInt(5);
		return greetings[index];
	}
}
