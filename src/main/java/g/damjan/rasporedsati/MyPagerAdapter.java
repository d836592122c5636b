/*
 * Supplies a pager with two MyFragment timetable pages: page 0 edits the even week and page 1 the
 * odd week, with titles passed to the constructor.
 */
package g.damjan.rasporedsati;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MyPagerAdapter extends FragmentPagerAdapter {
    String[] naslov = {"",""};

    public MyPagerAdapter(FragmentManager fm, String naslov0, String naslov1) {
        super(fm);
        naslov[0] = naslov0;
        naslov[1] = naslov1;
    }

    @Override
    public Fragment getItem(int position) {
        MyFragment currentFragment = new MyFragment();
        // Parity is set before the fragment's view exists, as onCreateView requires.
        currentFragment.setIsOdd( position == 1);
        return currentFragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return naslov[position];
    }

}
