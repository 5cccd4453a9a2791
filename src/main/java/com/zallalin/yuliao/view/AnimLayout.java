/*
 * Makes icons float up from the bottom centre along a random cubic Bézier curve while they fade
 * out. addFloatingItem adds an ImageView and calls createAnimator, whose BezierEvaluator yields
 * one PointF per frame. ViewMotionListener copies that point to the view's X/Y and lowers its
 * alpha, and RemoveOnEndListener removes the view when its run ends. The start and control points
 * come from the size cached in onMeasure, so items should only be added once the layout has been
 * measured.
 */
package com.zallalin.yuliao.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zallalin.yuliao.R;

import java.util.Random;

/**
 * 简易点赞动画
 */
public class AnimLayout extends RelativeLayout {

    /**
     * Icon for every floating item, taken from the defaultDrawable attribute or else
     * R.drawable.icon_show_hg.
     */
    private Drawable defaultDrawable;
    private int measuredWidth, measuredHeight;
    private int itemWidth, itemHeight;

    private Random random = new Random();
    /**
     * One LayoutParams instance shared by every added ImageView: icon-sized, bottom-aligned and
     * horizontally centred, which is where an item sits before the animator first moves it.
     */
    private RelativeLayout.LayoutParams itemParams;

    private Drawable[] itemDrawables;

    public AnimLayout(Context context) {
        super(context);
        defaultDrawable = ContextCompat.getDrawable(getContext(), com.zallalin.yuliao.R.drawable.icon_show_hg);
        initDrawables();
    }

    public AnimLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, com.zallalin.yuliao.R.styleable.Anim);
        defaultDrawable = array.getDrawable(com.zallalin.yuliao.R.styleable.Anim_defaultDrawable);
        if (defaultDrawable == null){
            //设置默认图片
            defaultDrawable = ContextCompat.getDrawable(getContext(), com.zallalin.yuliao.R.drawable.icon_show_hg);
        }
        initDrawables();
    }

    public AnimLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, com.zallalin.yuliao.R.styleable.Anim);
        defaultDrawable = array.getDrawable(com.zallalin.yuliao.R.styleable.Anim_defaultDrawable);
        if (defaultDrawable == null){
            //设置默认图片
            defaultDrawable = ContextCompat.getDrawable(getContext(), com.zallalin.yuliao.R.drawable.icon_show_hg);
        }
        initDrawables();
    }

    /**
     * All three slots hold the same drawable, so the random pick in addFloatingItem always shows
     * that icon; the item size comes from its intrinsic size.
     */
    private void initDrawables() {
        itemDrawables = new  Drawable[3];
        itemDrawables[0] = defaultDrawable;
        itemDrawables[1] = defaultDrawable;
        itemDrawables[2] = defaultDrawable;
        itemHeight = defaultDrawable.getIntrinsicHeight();//注意这里，BitmapDrawable的getIntrinsicHeight和getIntrinsicWidth方法得到的大小和bitmap实际大小一致
        itemWidth = defaultDrawable.getIntrinsicWidth();
        itemParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
        itemParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
        itemParams.addRule(CENTER_HORIZONTAL, TRUE);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }

    /**
     * Start point is centred and 20 px above a bottom-resting item, e.g. width 1080, height 1920
     * and a 60×60 icon give ((1080−60)/2, 1920−60−20) = (510, 1840); the end is a random x on the
     * top edge. Control point 1 has its y halved, so it stays nearer the top than control point 2.
     */
    private ValueAnimator createAnimator(View child) {
        PointF p1 = randomPoint(2);
        PointF p2 = randomPoint(1);
        BezierEvaluator evaluator = new BezierEvaluator(p1, p2);
        PointF start = new PointF((measuredWidth - itemWidth) / 2, measuredHeight - itemHeight - 20);
        PointF end = new PointF(random.nextInt(getWidth()), 0);
        ValueAnimator animator = ValueAnimator.ofObject(evaluator, start, end);//start和end是贝塞尔曲线的起点和终点
        animator.addUpdateListener(new ViewMotionListener(child));
        animator.setTarget(child);
        animator.setDuration(3000);//这个设定的是单次动画的时间
        return animator;
    }

    /**
     * Gives x in [0, width−50) and y in [0, height−150) divided by i; Random.nextInt throws on a
     * bound that is not positive, so the view must be wider than 50 px and taller than 150 px.
     */
    private PointF randomPoint(int i) {
        PointF retPoint = new PointF();
        retPoint.x = random.nextInt(measuredWidth - 50);
        retPoint.y = random.nextInt(measuredHeight - 150) / i;
        return retPoint;
    }

    /**
     * Each call adds its own view and animator, so several items can float at once, each living
     * only until its animation ends.
     */
    public void addFloatingItem() {
        final ImageView imgview = new ImageView(getContext());
        int r = random.nextInt(3);
        imgview.setImageDrawable(itemDrawables[r]);
        imgview.setLayoutParams(itemParams);
        addView(imgview);

        ValueAnimator translatAnim = createAnimator(imgview);
        translatAnim.addListener(new RemoveOnEndListener(imgview));
        translatAnim.start();
    }

    private class ViewMotionListener implements ValueAnimator.AnimatorUpdateListener {

        private View target;

        public ViewMotionListener(View target) {
            this.target = target;
        }

        /**
         * The animated value is the Bézier point for this frame; alpha falls with the fraction and
         * reaches 0 at the end, e.g. 0.25 opacity at fraction 0.75.
         */
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            //getAnimatedFraction是一个0到1的过渡值
            PointF pointF = (PointF) animation.getAnimatedValue();
            target.setX(pointF.x);
            target.setY(pointF.y);
            target.setAlpha(1 - animation.getAnimatedFraction());
        }
    }

    private class RemoveOnEndListener extends AnimatorListenerAdapter {

        private View target;

        public RemoveOnEndListener(View target) {
            this.target = target;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);

            removeView(target);
        }
    }

    /**
     * Cubic Bézier with two fixed control points; the animator supplies start, end and fraction.
     */
    public class BezierEvaluator implements TypeEvaluator {

        private PointF controlPoint1;
        private PointF controlPoint2;

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return interpolate(fraction, (PointF) startValue, (PointF) endValue);
        }

        public BezierEvaluator(PointF controlPoint1, PointF controlPoint2) {
            this.controlPoint1 = controlPoint1;
            this.controlPoint2 = controlPoint2;
        }

        /**
         * 三阶贝塞尔曲线的核心算法，给定4个点的坐标，以及当前完成动画的百分比，算出此时动画的坐标。
         */
        public PointF interpolate(float t, PointF startPoint, PointF endPoint) {
            // The weights (1−t)³, 3(1−t)²t, 3(1−t)t² and t³ sum to 1; at t = 0.5 they are 0.125,
            // 0.375, 0.375, 0.125, so the midpoint leans toward the control points, while t = 0
            // gives the start and t = 1 the end.
            float ot = 1 - t;
            PointF point = new PointF();
            point.x = ot * ot * ot * (startPoint.x)
                    + 3 * ot * ot * t * (controlPoint1.x)
                    + 3 * ot * t * t * (controlPoint2.x)
                    + t * t * t * (endPoint.x);
            point.y = ot * ot * ot * (startPoint.y)
                    + 3 * ot * ot * t * (controlPoint1.y)
                    + 3 * ot * t * t * (controlPoint2.y)
                    + t * t * t * (endPoint.y);
            return point;
        }

    }

}
