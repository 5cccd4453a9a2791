/*
 * Runs a barrage of UserInfo messages. A background thread posts each one to the Handler, which
 * was created with the view. The Handler inflates one row at a random height just past the right
 * edge, slides it left across the view in 10 s and then removes it. setSentenceList installs the
 * static queue and marks a reload. The next onLayout runs setup, which resets a 10-minute sending
 * window and, if a reload is pending, starts the sending thread. setMsgData inserts and sends one
 * live message, and stop drops undelivered messages and ignores any that arrive later.
 */
package com.zallalin.yuliao.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.view.emoji.EmojiHelper;

import java.util.ArrayList;

/**
 * 弹幕视图：从队列中逐条取出消息，在随机高度上从右向左移动显示
 */
public class BarrageView extends FrameLayout {

    // 弹幕运行的时间
    long duration;
    /**
     * Start of the sending window; setup resets it on every layout pass.
     */
    long startTime;
    FrameLayout.LayoutParams containerParams;
    /**
     * Cached in onLayout: height sets the bands in getRandomY, width the entry and exit X.
     */
    int height;
    int width;
    // 密度
    float density;
    FrameLayout container;
    // 弹幕队列
    private static ArrayList<UserInfo> barrageQueue = new ArrayList<UserInfo>();

    public BarrageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int sendIndex = 0;

    // 上一条弹幕所在的轨道
    int lastLane;
    // 是否已停止弹幕
    boolean stopped;

    /**
     * removeMessages drops only messages still waiting in the Handler; the flag makes
     * handleMessage skip any posted afterwards.
     */
    public void stop() {
        stopped = true;
        handler.removeMessages(1);
    }

    private OnUserClickListener userClickListener;

    public void setOnUserClickListener(OnUserClickListener listener) {
        this.userClickListener = listener;
    }

    /**
     * 随机取弹幕在屏幕高度中的Y坐标
     */
    private float getRandomY() {
        // Picks one of three bands from t in 0..2. With height 800 and an offset o in [0, 200):
        // band 0 gives 175 + o when o ≥ 100, else 225 − o; band 1 gives 375 + o or 375 − o; band 2
        // gives 575 − o. So Y ranges over about 126 to 575. nextLane is called before t is reused
        // for the offset.
        int t = (int) (Math.random() * 3);
        int res = 0;
        int dy;
        switch (t) {
            case 0:
                int temp1 = nextLane(t, lastLane);

                dy = height / 4 - 25;
                t = (int) (Math.random() * height / 4.0);
                if (t >= (height / 8)) {
                    dy += t;
                } else {
                    dy = dy - t + 50;
                }
                res = dy;
                lastLane = temp1;
                break;
            case 1:
                dy = height / 2 - 25;
                int temp2 = nextLane(t, lastLane);
                t = (int) (Math.random() * height / 4.0);
                if (t >= (height / 8)) {
                    dy += t;
                } else {
                    dy = dy - t;
                }
                res = dy;
                lastLane = temp2;
                break;
            case 2:
                int temp3 = nextLane(t, lastLane);
                dy = height * 3 / 4 - 25;
                t = (int) (Math.random() * height / 4.0);
                dy = dy - t;
                res = dy;
                lastLane = temp3;

                break;
        }
        return res;
    }

    /**
     * Returns t, or t + 1 when t equals the last lane, wrapping 4 to 0; with t in 0..2 the result
     * is 0..3, e.g. t = 2 after lane 2 gives 3. The result only feeds lastLane.
     */
    private int nextLane(int t, int lastLaneNumber) {
        if (t == lastLaneNumber) {
            t = t + 1;
        }
        if (t == 4) {
            t = 0;
        }
        return t;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
        setup();

    }

    /**
     * Static like the queue: set by setSentenceList and consumed by the next setup, which starts
     * sending once and clears it.
     */
    static boolean pendingReload = false;

    private void setup() {
        setTime(10 * 60000);
        startTime = System.currentTimeMillis();
        density = getResources().getDisplayMetrics().density;
        // Parent of the rows; handleMessage needs it, so a layout pass must come before the first
        // message.
        container = (FrameLayout) findViewById(com.zallalin.yuliao.R.id.barrageview);
        containerParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        if (pendingReload) {
            startSending();
            pendingReload = false;
        }
    }

    /**
     * Posts each queued item from sendIndex onward with a 1000–3999 ms pause, until the queue is
     * exhausted or duration has passed since startTime. The size is rechecked on each pass, so
     * items added meanwhile are still sent.
     */
    public void startSending() {
        new Thread() {
            public void run() {
                while (System.currentTimeMillis() - startTime < duration
                        && sendIndex <= barrageQueue.size() - 1) {
                    try {
                        Message m = new Message();
                        Bundle data = new Bundle();
                        data.putSerializable("barrage", barrageQueue.get(sendIndex));
                        sendIndex++;
                        m.what = 1;
                        m.setData(data);
                        handler.sendMessage(m);
                        int t = (int) (Math.random() * 3000) + 1000;
                        Thread.sleep(t);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }

    public void sendBarrage(final UserInfo info) {
        new Thread() {
            public void run() {
                try {
                    Message m = new Message();
                    Bundle data = new Bundle();
                    data.putSerializable("barrage", info);
                    sendIndex++;
                    m.what = 1;
                    m.setData(data);
                    handler.sendMessage(m);
                    int t = (int) (Math.random() * 3000) + 1000;
                    Thread.sleep(t);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }.start();
    }

    /**
     * Each message becomes one row; a click on its avatar reports the user's id to the listener,
     * if one is set.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (!stopped) {

                final UserInfo userInfo = (UserInfo) msg.getData().getSerializable("barrage");
                final ViewGroup item = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.item_barrage_view, null);
                item.setLayoutParams(containerParams);
                item.setY(getRandomY());
                // The fresh row has not been laid out, so getWidth() is 0 and the row starts at X
                // = width, the right edge.
                item.setX(width + item.getWidth());// 右侧外的位置

                ((TextView) item.findViewById(R.id.Name_Text)).setText(userInfo.nickname);
                ((TextView) item.findViewById(R.id.Content_Text)).setText(EmojiHelper.toEmojiSpannable(userInfo.content, getContext()));

                ImageView head = (ImageView) item.findViewById(R.id.Head_Image);
                ImageLoader.loadAvatar(getContext(), userInfo.avatar, head);

                head.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userClickListener != null) {
                            userClickListener.onUserClick(userInfo.userId);
                        }
                    }
                });

                container.addView(item);
                // With a single value the animator runs from the current translationX, set through
                // setX above, to −width, so the row crosses the whole view.
                final ObjectAnimator anim = ObjectAnimator.ofFloat(item,
                        "translationX", -width);
                anim.setDuration(10000);
                anim.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    // Removes the row once it is off screen so the container does not fill up.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        anim.cancel();
                        item.clearAnimation();
                        container.removeView(item);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                });
                anim.start();
            }
        }
    };

    public interface OnUserClickListener {
        void onUserClick(String userId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Replaces the static queue for every instance and restarts at index 0; sending begins only at
     * the next layout pass.
     */
    public void setSentenceList(ArrayList<UserInfo> msgData) {
        BarrageView.barrageQueue = msgData;
        sendIndex = 0;
        pendingReload = true;
    }

    public void setMsgData(UserInfo msgData) {
        // Put at sendIndex, the index sendBarrage takes, so a running loop neither skips the next
        // queued item nor shows this one again.
        BarrageView.barrageQueue.add(sendIndex, msgData);
        sendBarrage(msgData);
    }

    public void setTime(long duration) {
        this.duration = duration;
    }
}
