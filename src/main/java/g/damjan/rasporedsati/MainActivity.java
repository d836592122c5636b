/*
 * Main screen with two tabs, one per week parity, whose pages come from MyPagerAdapter. The tabs
 * are linked to the ViewPager so that swiping and tapping stay in step. The action bar menu opens
 * the info and settings screens, and two static helpers check strings character by character.
 */
package g.damjan.rasporedsati;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends AppCompatActivity
{
    MyPagerAdapter myPagerAdapter;
    ViewPager viewPager;
    /**
     * Characters isAlNum accepts besides digits: upper-case letters, including ones with
     * diacritics, plus a space and a dot.
     */
    public static final String ALPHABET = "ABCČĆDĐEFGHIJKLMNOPQRSŠTUVWXYZŽ .";

    TabLayout tl;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(),
                getString(R.string.even_week), getString(R.string.odd_week));


        viewPager = (ViewPager)findViewById(R.id.viewpager);
        viewPager.setAdapter(myPagerAdapter);

        tl = (TabLayout) findViewById(R.id.tl);
        tl.setupWithViewPager(viewPager);
    }



    /**
     * Zero-pads values below 10 to two digits, so 9 becomes 09.
     */
    static String addOh(int number)
    {
        if((number) < 10)
            return "0" + number ;
        else return "" + number;
    }

    /**
     * Returns true only for a non-empty string whose every character is a digit or appears in
     * ALPHABET; lower-case letters fail, so "A1 B" passes and "a1" does not.
     */
    protected static boolean isAlNum(String name)
    {

        if(name.length() == 0)
        {
            return false;
        }

        for(int i = 0; i < name.length(); i ++)
        {
            char c = name.charAt(i);

            int j = 0;
            for(; j < 10; j++)
            {
                if(j + '0' == c)
                {
                    break;
                }
            }

            // j reaches 10 only when c is not a digit, and only then is ALPHABET searched.
            if(j == 10)
            {
                for(j = 0; j < ALPHABET.length(); j++)
                {
                    if(ALPHABET.charAt(j) == c)
                    {
                        break;
                    }
                }

                if(j == ALPHABET.length())
                {
                    return false;
                }
            }
        }

        return true;
    }




    /**
     * Checks only the first two characters for digits. A one-character string is padded with '0',
     * so "7" becomes "70" and passes. "7x" fails, and "123" passes because its third character is
     * never examined.
     */
    protected static boolean isNum(String name)
    {
        if(name.length() == 0)
        {
            return false;
        }

        if(name.length() == 1)
        {
            name += '0';
        }

        for(int i = 0; i < 2; i++)
        {
            int j = 0;
            for(; j < 10; j++)
            {
                if((j + '0') == name.charAt(i))
                {
                    break;
                }
            }

            if(j == 10)
            {
                return false;
            }
        }

        return true;
    }





    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }


    /**
     * The MenuItem argument is not used; each call opens a new Info screen.
     */
    public void startInfoActivity(MenuItem mi)
    {
        Intent intent = new Intent(MainActivity.this, Info.class);
        startActivity(intent);
    }

    public void startSettingsActivity(MenuItem mi)
    {
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(intent);
    }

}
