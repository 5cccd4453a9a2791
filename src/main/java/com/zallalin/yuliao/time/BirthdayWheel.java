/*
 * Sets up year, month and day wheels, plus optional hour and minute wheels, inside a given view,
 * and reads the chosen values back as text. Wheel positions are zero-based indexes. The year index
 * is offset from startYear, month and day indexes are one less than their calendar values, and
 * hour and minute equal their index. initWheels sizes the day wheel for the starting month and
 * year. Listeners on the year and month wheels resize it when either changes and pull the selected
 * day back into the new month length. initWheels must run before getTime, which reads the wheels
 * it found.
 */
package com.zallalin.yuliao.time;

import android.content.Context;
import android.view.View;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.utils.CommonUtil;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

/**
 * 时间选择器
 */
public class BirthdayWheel {
    private View view;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    /**
     * startYear and endYear bound the year wheel and must be set before initWheels builds its
     * adapter. The listeners and getTime read startYear when they run.
     */
    private int startYear = 1990;
    private int endYear = 2100;
    public int screenHeight;
    private boolean showTime;

    /**
     * show decides whether the hour and minute wheels are visible and included in getTime.
     */
    public BirthdayWheel(Context context, View view, boolean show) {
        super();
        this.view = view;
        this.showTime = show;
        screenHeight = CommonUtil.getScreenHeight(context);
        setView(view);
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setStartYear(int startYear) {
        this.startYear = startYear;
    }

    public void setEndYear(int endYear) {
        this.endYear = endYear;
    }

    /**
     * monthOfYear is zero-based (0 is January) while dayOfMonth is one-based, and year must lie
     * within startYear..endYear for its index to be valid. For example, 2000, 1, 29 selects year
     * index 10, month 02 and day index 28.
     */
    public void initWheels(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
        // Months are matched as strings of their one-based number, so "2" matches neither list and
        // falls through to the leap-year test.
        List<String> longMonths = Arrays.asList("1", "3", "5", "7", "8", "10", "12");
        List<String> shortMonths = Arrays.asList("4", "6", "9", "11");
        yearWheel = (WheelView) view.findViewById(R.id.year);
        yearWheel.setAdapter(new NumericWheelAdapter(startYear, endYear));// 设置"年"的显示数据
        yearWheel.setCyclic(false);// 不循环滚动
        yearWheel.setLabel("年");// 添加文字
        yearWheel.setCurrentItem(year - startYear);// 初始化时显示的数据


        monthWheel = (WheelView) view.findViewById(R.id.month);
        monthWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
        monthWheel.setCyclic(true);
        monthWheel.setLabel("月");
        monthWheel.setCurrentItem(monthOfYear);


        dayWheel = (WheelView) view.findViewById(R.id.day);
        dayWheel.setCyclic(true);
        // 判断大小月及是否闰年,用来确定"日"的数据
        if (longMonths.contains(String.valueOf(monthOfYear + 1))) {
            dayWheel.setAdapter(new NumericWheelAdapter(1, 31, "%02d"));
        } else if (shortMonths.contains(String.valueOf(monthOfYear + 1))) {
            dayWheel.setAdapter(new NumericWheelAdapter(1, 30, "%02d"));
        } else {
            // Gregorian leap rule: 2000 and 2024 give 29 days, while 1900 and 2023 give 28.
            if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
                dayWheel.setAdapter(new NumericWheelAdapter(1, 29, "%02d"));
            else
                dayWheel.setAdapter(new NumericWheelAdapter(1, 28, "%02d"));
        }
        dayWheel.setLabel("日");
        dayWheel.setCurrentItem(dayOfMonth - 1);



        hourWheel = (WheelView) view.findViewById(R.id.hour);
        minuteWheel = (WheelView) view.findViewById(R.id.min);
        if (showTime) {
            hourWheel.setVisibility(View.VISIBLE);
            minuteWheel.setVisibility(View.VISIBLE);
            hourWheel.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
            hourWheel.setCyclic(true);
            hourWheel.setLabel("时");
            hourWheel.setCurrentItem(hourOfDay);

            minuteWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
            minuteWheel.setCyclic(true);
            minuteWheel.setLabel("分");
            minuteWheel.setCurrentItem(minute);


        } else {
            hourWheel.setVisibility(View.GONE);
            minuteWheel.setVisibility(View.GONE);
        }

        /**
         * 添加"年"监听
         */
        OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The month is unchanged here, so only February's length can differ and only the
                // 28-day case needs its day clamped.
                int year_num = newValue + startYear;
                // 判断大小月及是否闰年,用来确定"日"的数据
                if (longMonths.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 31, "%02d"));
                } else if (shortMonths.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 30, "%02d"));
                } else {
                    if ((year_num % 4 == 0 && year_num % 100 != 0) || year_num % 400 == 0)
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 29, "%02d"));
                    else {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 28, "%02d"));
                        // February 29 becomes February 28 in a common year.
                        if (dayWheel.getCurrentItem() >= 28) {
                            // Index 27 is day 28.
                            dayWheel.setCurrentItem(27);
                        }
                    }
                }
            }
        };
        /**
         * 添加"月"监听
         */
        OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // newValue is the month index, so index 1 becomes month 2 (February).
                int month_num = newValue + 1;
                // 判断大小月及是否闰年,用来确定"日"的数据
                if (longMonths.contains(String.valueOf(month_num))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 31, "%02d"));
                } else if (shortMonths.contains(String.valueOf(month_num))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 30, "%02d"));
                    // Coming from a 31-day month, a selected day 31 (index 30) becomes day 30
                    // (index 29).
                    if (dayWheel.getCurrentItem() >= 30) {
                        dayWheel.setCurrentItem(29);
                    }
                } else {
                    // The year is the year wheel's index plus startYear. For example, index 30
                    // with startYear 1990 gives 2020, a leap year, so February gets 29 days.
                    if (((yearWheel.getCurrentItem() + startYear) % 4 == 0 && (yearWheel.getCurrentItem() + startYear) % 100 != 0)
                            || (yearWheel.getCurrentItem() + startYear) % 400 == 0) {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 29, "%02d"));
                        if (dayWheel.getCurrentItem() >= 29) {
                            dayWheel.setCurrentItem(28);
                        }
                    } else {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 28, "%02d"));
                        if (dayWheel.getCurrentItem() >= 28) {
                            dayWheel.setCurrentItem(27);
                        }
                    }
                }
            }
        };
        // Listeners are attached only after the starting items are set, so those first selections
        // cannot run them.
        yearWheel.addChangingListener(wheelListener_year);
        monthWheel.addChangingListener(wheelListener_month);
    }

    /**
     * Turns indexes back into values and pads month, day, hour and minute to two digits. Indexes
     * 10, 1 and 28 with startYear 1990 give 2000-02-29, and with time shown, hour 8 and minute 5
     * add " 08:05".
     */
    public String getTime() {
        DecimalFormat format = new DecimalFormat("00");
        StringBuffer sb = new StringBuffer();
        if (!showTime)
            sb.append((yearWheel.getCurrentItem() + startYear)).append("-").append(format.format((monthWheel.getCurrentItem() + 1))).append("-").append(format.format((dayWheel.getCurrentItem() + 1)));
        else
            sb.append((yearWheel.getCurrentItem() + startYear)).append("-").append(format.format((monthWheel.getCurrentItem() + 1))).append("-").append(format.format((dayWheel.getCurrentItem() + 1))).append(" ")
                    .append(format.format(hourWheel.getCurrentItem())).append(":").append(format.format(minuteWheel.getCurrentItem()));
        return sb.toString();
    }
}
