/*
 * Builds ViewPager pages on demand from two parallel arrays of resource ids, with the image and
 * title of a page at the same index. instantiateItem inflates a page, adds it to the container and
 * returns the page view itself as its key. That is why isViewFromObject compares the view to the
 * object, and why destroyItem removes that same view. The next button of every page shares one
 * listener.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.welnora.findthedifferences.R;

// Pages of the tutorial: one picture and one title each, with a button to the next page.
public class TutorialPagerAdapter extends PagerAdapter {

    private final Context context;
    /**
     * The page count comes from images, so titles must be at least as long.
     */
    private final int[] images;
    private final int[] titles;
    private final View.OnClickListener nextListener;

    public TutorialPagerAdapter(Context context, int[] images, int[] titles, View.OnClickListener nextListener) {
        this.context = context;
        this.images = images;
        this.titles = titles;
        this.nextListener = nextListener;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This holds because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching (false), because the adapter adds the page itself below.
        View page = LayoutInflater.from(context).inflate(R.layout.tutorial_page, container, false);
        ((ImageView) page.findViewById(R.id.tutorial_page_image)).setImageResource(images[position]);
        ((TextView) page.findViewById(R.id.tutorial_page_title)).setText(titles[position]);
        // One listener serves every page.
        page.findViewById(R.id.tutorial_page_next).setOnClickListener(nextListener);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
