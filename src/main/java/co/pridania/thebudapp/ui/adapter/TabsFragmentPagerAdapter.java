/*
 * Gives a ViewPager fragment pages. instantiateItem reuses a fragment already held by the fragment
 * manager under the page's tag, or creates one from the PagerItem class. destroyItem only detaches
 * a fragment, so it stays in the manager for reuse. All fragment changes of one update pass
 * collect in a single transaction that finishUpdate commits and runs, and setPrimaryItem moves the
 * menu and user-visible flags to the current page.
 */
package co.pridania.thebudapp.ui.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of android.app fragments, one per PagerItem, built from the item's class on first use and
 * kept in the fragment manager under a tag of the pager id and position. Only the page shown
 * contributes options-menu items.
 */
public class TabsFragmentPagerAdapter extends PagerAdapter {

    public static class PagerItem {
        private final Class<? extends Fragment> mFragmentClass;
        private final String mTitle;

        public PagerItem(Class<? extends Fragment> fragmentClass, String title) {
            mFragmentClass = fragmentClass;
            mTitle = title;
        }

        public Class<? extends Fragment> getFragmentClass() {
            return mFragmentClass;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    private final FragmentManager mFragmentManager;
    private final List<PagerItem> mPagerItems;
    /**
     * Filled by instantiateItem and never cleared by destroyItem, so a lookup may return a
     * fragment that is detached.
     */
    private final SparseArray<Fragment> mRegisteredFragments = new SparseArray<>();
    private FragmentTransaction mCurTransaction;
    private Fragment mCurrentPrimaryItem;

    public TabsFragmentPagerAdapter(FragmentManager fragmentManager, List<PagerItem> pagerItems) {
        mFragmentManager = fragmentManager;
        mPagerItems = pagerItems;
    }

    @Override
    public int getCount() {
        return mPagerItems.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mPagerItems.get(position).getTitle();
    }

    /**
     * The fragment of the page, or null while the page has not been created.
     */
    public Fragment getRegisteredFragment(int position) {
        return mRegisteredFragments.get(position);
    }

    /**
     * newInstance needs an accessible no-argument constructor; a failure becomes an
     * IllegalStateException naming the page.
     */
    public Fragment getItem(int position) {
        try {
            return mPagerItems.get(position).getFragmentClass().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot create the fragment of page " + position, e);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // One transaction gathers every attach, add and detach until finishUpdate.
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        String tag = makeFragmentName(container.getId(), position);
        // A fragment the manager already holds under this tag is reattached rather than built
        // again.
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            mCurTransaction.add(container.getId(), fragment, tag);
        }
        // A new or reattached page starts hidden from the menu and the user unless it is the
        // current primary page.
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        mRegisteredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Detaching keeps the fragment in the manager, so instantiateItem can find it by tag
        // later.
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // commitAllowingStateLoss lets the commit go through even after state was saved.
            // executePendingTransactions then runs it at once, so fragment views exist when
            // isViewFromObject compares them.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    private static String makeFragmentName(int viewId, int position) {
        // Example: container id 7 and position 2 give android:switcher:7:2, so pagers with
        // different ids keep separate tags.
        return "android:switcher:" + viewId + ":" + position;
    }
}
