/*
 * Shows a swipeable sequence of guide images and closes when the last image is tapped. It picks
 * the female or male image set from the "extra_sex" extra. The activity listens to its own pager
 * and, on each page selection, sets one background for every page except the last and another for
 * the last. The inner adapter creates one full-size ImageView per position and attaches a click
 * handler. That handler finishes the activity only when the tapped position is the final index of
 * the array that matches sex. Back presses are ignored, so tapping the last page is the way out.
 */
package com.zallalin.yuliao.activity.guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;

public class GuideActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener{

    /**
     * "0" selects the female set, and any other value, including null, selects the male set. The
     * same test appears in initViews, updateBackground and the click handler, so all three must
     * change together.
     */
    private String sex;

    /**
     * Both arrays hold four entries and share the same last image, which is the page that closes
     * the guide.
     */
    private int [] femaleImages = {R.drawable.female_1, R.drawable.female_2, R.drawable.female_3, R.drawable.bg_experience};

    private int [] maleImages = {R.drawable.male_1, R.drawable.male_2, R.drawable.male_3, R.drawable.bg_experience};

    private GuidePagerAdapter adapter;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide);

        sex = getIntent().getStringExtra("extra_sex");

        initViews();
    }

    @Override
    public void onBackPressed() {
        // Back is disabled while the guide is shown
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
        viewPager.addOnPageChangeListener(this);


        if ("0".equals(sex)){
            adapter = new GuidePagerAdapter(this, femaleImages);
        } else {
            adapter = new GuidePagerAdapter(this, maleImages);
        }



        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateBackground(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void updateBackground(int position) {

        if ("0".equals(sex)){
            // length-2 is the index of the second-to-last image. With four images, positions 0 to
            // 2 get bg_guide1 and position 3 gets bg_guide2.
            if (position <= femaleImages.length-2){
                viewPager.setBackgroundResource(R.drawable.bg_guide1);
            } else {
                viewPager.setBackgroundResource(R.drawable.bg_guide2);
            }
        } else {
            if (position <= maleImages.length-2){
                viewPager.setBackgroundResource(R.drawable.bg_guide1);
            } else {
                viewPager.setBackgroundResource(R.drawable.bg_guide2);
            }
        }

    }

    /**
     * The class is non-static so it can read sex and the image arrays of the enclosing activity.
     */
    private class GuidePagerAdapter extends PagerAdapter {

        private Context context;
        private int [] images;

        public GuidePagerAdapter(Context context, int [] images){
            this.context = context;
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.length;

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the ImageView itself, so an identity comparison is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added when the pager drops that page.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // A fresh view is built for each call; no page views are recycled.
            ImageView imageView = new ImageView(context);

            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            imageView.setImageResource(images[position]);

            // The view is attached to the container here because the pager expects instantiateItem
            // to add it before returning it.
            container.addView(imageView);

            // Tapping the last page closes the guide
            imageView.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    if ("0".equals(sex)){
                        // With four images, only position 3 finishes; taps on earlier pages do
                        // nothing. position is final so the listener can capture it.
                        if (position == femaleImages.length - 1){
                            finish();
                        }
                    } else {
                        if (position == maleImages.length - 1){
                            finish();
                        }
                    }

                }
            });

            return imageView;
        }
    }

}
